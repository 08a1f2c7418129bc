/*
 * Turns a JSON array of real estate records into BLCRealEstateObject instances for a map
 * annotation layer. It reads mDataString after the inherited loadPoiData call.
 */
package hpi.de.android.realestate;

import android.util.Log;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.data.parsing.SMPoiDataParser;
import de.fenvilin.smartmap.model.SMPoi;

import hpi.de.android.model.BLCRealEstateObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLCRealEstateParser extends SMPoiDataParser{
	
	private static final String TAG = "BLCRealEstateParser";

	public BLCRealEstateParser(byte[] data, SMAnnotationLayer mLayer) {
		super(data, mLayer);
	}

	public BLCRealEstateParser(File f, SMAnnotationLayer mLayer) {
		super(f, mLayer);
	}
	
	@Override
	public ArrayList<? extends SMPoi> loadPoiData() throws FileNotFoundException{
		super.loadPoiData();
		
		JSONArray jArray;
		if (mDataString == null || mDataString.length() == 0) {
			// Missing or empty data gives null, not an empty list, so callers have to handle null.
			return null;
		}
		ArrayList<BLCRealEstateObject> realEstates = new ArrayList<BLCRealEstateObject>();
		try {
			jArray = new JSONArray(mDataString);
		} catch (JSONException e1) {
			Log.e(TAG, "Error parsing Real Estate document", e1);
			// If the whole document is not a JSON array, the result is null.
			return null;
		}
		for (int i = 0; i < jArray.length(); i++){ 
			try {
				JSONObject jres = jArray.getJSONObject(i);
				BLCRealEstateObject obj = new BLCRealEstateObject(jres, mLayer);
				// only objects with an address and a coordinate can be shown
				if (obj != null && obj.getAddress() != null && obj.getCoordinate() != null)
					realEstates.add(obj);
			} catch (JSONException e) {
				// A failing element is logged and skipped, and the remaining elements are still
				// parsed.
				Log.w(TAG, "Error parsing real estate.", e);
			}
		}
		// This list can be empty if no element has both an address and a coordinate.
		return realEstates;
	}

}

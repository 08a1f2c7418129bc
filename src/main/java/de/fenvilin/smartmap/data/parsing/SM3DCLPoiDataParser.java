/*
 * Parses a JSON document of points of interest into SMPreparedPoiDataItem objects for one
 * annotation layer. loadPoiData first lets the base class fill mDataString from the file if
 * needed. It then reads an optional "info" object for two icon URLs and a flag, and builds one
 * item per entry of the "items" array. The icon URL getters only return loaded values after
 * loadPoiData has run.
 */
package de.fenvilin.smartmap.data.parsing;

import android.util.Log;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.listeners.SMPoiEventListener;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.model.SMPreparedPoiDataItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SM3DCLPoiDataParser extends SMPoiDataParser {

    /**
     * Filled from info.map_icon by loadPoiData and null until then; the layer icon URL below is
     * filled the same way from info.logo.
     */
    private String mLoadedMapIconURL = null;

    private String mLoadedLayerIconURL = null;

    public SM3DCLPoiDataParser(File dataFile, SMAnnotationLayer smAnnotationLayer) {
        super(dataFile, smAnnotationLayer);
    }

    public SM3DCLPoiDataParser(byte[] byteData, SMAnnotationLayer smAnnotationLayer) {
        super(byteData, smAnnotationLayer);
    }

    @Override
    public ArrayList<? extends SMPoi> loadPoiData() throws FileNotFoundException {
        super.loadPoiData();
 
        ArrayList<SMPreparedPoiDataItem> result = null;
        // Missing or empty data gives null, not an empty list.
        if (mDataString != null && mDataString.length() != 0) 
        {
            try 
            {    
                JSONObject dataSet = new JSONObject(mDataString); 
                // Passed to every item; it stays false unless info.restful_map_icon_url is true.
                boolean useLayerMapIconUrl = false;
                
                // Load info stuff
                JSONObject infos = dataSet.optJSONObject("info");
                if(infos != null)
                {
                    String mapIcon = infos.optString("map_icon");
                    if(mapIcon != null)mLoadedMapIconURL = mapIcon;
                    
                    String logoUrl = infos.optString("logo");
                    if(logoUrl != null)mLoadedLayerIconURL = logoUrl;
                    
                    Boolean restIconURL = infos.optBoolean("restful_map_icon_url");
                    if(restIconURL != null)useLayerMapIconUrl = restIconURL;
                }
                
                // Load items
                JSONArray items = dataSet.getJSONArray("items");
                result = new ArrayList<SMPreparedPoiDataItem>(items.length());
                for (int index = 0; index < items.length(); index++) 
                { 
                    JSONObject o = items.getJSONObject(index); 
                    // The layer is also cast to SMPoiEventListener, so mLayer must implement that
                    // interface; the resulting ClassCastException is not caught here.
                    SMPreparedPoiDataItem newPoi = new SMPreparedPoiDataItem(o, mLayer, (SMPoiEventListener)mLayer, useLayerMapIconUrl); 
                    result.add(newPoi); 
                } 
            } 
            catch (JSONException e) 
            { 
                Log.e(TAG, "Error parsing prepared layer: "+mLayer.getLayerId(), e); 
                // Items built before the error are discarded, so a parse succeeds completely or
                // yields null.
                result = null;
            }
        }
 
        return result;
    }

    public String getLoadedLayerIconUrl() {
        return mLoadedLayerIconURL;
    } 
    
    public String getLoadedMapIconUrl() {
        return mLoadedMapIconURL;
    }

}

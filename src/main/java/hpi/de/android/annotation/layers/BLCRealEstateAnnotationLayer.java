/*
 * Provides the map layer for real estate objects: it sets the cluster marker, layer icon and base
 * URL from the layer config, installs a real estate filter, and supplies its own cluster view
 * factory and overlay. When the base layer reports a finished remote load, as bytes or as a file,
 * a background task parses the payload into real estate POIs. The layer itself is passed to that
 * task as both the loading observer and the owning layer. Selecting a POI opens a details activity
 * that receives the object as a parcelled extra.
 */
package hpi.de.android.annotation.layers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayerFactory;
import de.fenvilin.smartmap.annotation.loading.SMLoadingProcessObserver;
import de.fenvilin.smartmap.clustering.ClusterViewFactory;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.data.parsing.SMPoiParsingTask;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;

import hpi.de.android.EstateInfoActivity;
import hpi.de.android.R;
import hpi.de.android.annotation.BLCRealEstateCluster;
import hpi.de.android.annotation.filter.BLCRealEstateFilter;
import hpi.de.android.model.BLCRealEstateObject;
import hpi.de.android.realestate.BLCRealEstateParser;
import hpi.de.android.view.layers.BLCRealEstateAnnotationOverlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class BLCRealEstateAnnotationLayer extends SMAnnotationLayer {
	/**
	 * Parsed from the config's baseURL; null until updateAttributesFromConfig has run.
	 */
	private URL	mBaseUrl;

	public BLCRealEstateAnnotationLayer(LayerConfig layerConfig, ClassDefaultConfig classDefaults,
			Context ctx, SMMapView mapView, InfoWindow sharedBubble) throws MalformedURLException,
			SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
		super(layerConfig, classDefaults, ctx, mapView, sharedBubble);

		// Set after the superclass constructor returns, so anything that constructor does runs
		// without this filter.
		setFilter(new BLCRealEstateFilter());
	}

	@Override
	public void updateAttributesFromConfig(LayerConfig layerConfig, ClassDefaultConfig classDefaults) throws MalformedURLException {
		super.setClusterDrawable(getContext().getResources().getDrawable(R.drawable.marker_cluster));
		super.updateAttributesFromConfig(layerConfig, classDefaults);
		// If the configured base URL cannot be parsed, MalformedURLException reaches the caller
		// after the superclass has already applied the rest of the config.
		mBaseUrl = new URL(layerConfig.baseURL);
		Bitmap bMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.real_estate_icon);
		// Overrides the density the decoder assigned, so the drawable is scaled from 250 dpi to
		// the screen; e.g. a 100 px wide bitmap reports 200 px on a 500 dpi display.
		bMap.setDensity(250);
		setLayerIcon(new BitmapDrawable(getContext().getResources(), bMap));
	}

	@Override
	public ClusterViewFactory getClusterViewFactory()
	{
		// Created lazily on first request and reused afterwards through the inherited field.
		if (mClusterViewFactory == null) {
			mClusterViewFactory = new BLCRealEstateCluster.Factory();
		}
		return mClusterViewFactory;
	}

	@Override
	protected AnnotationsOverlay initOverlay() {
		// The overlay starts with an empty item list and gets this layer so it can call back into
		// it.
		return new BLCRealEstateAnnotationOverlay(getContext(), new ArrayList<>(),
												  getMapView(), getInfoWindow(), this);
	}

	public URL getBaseURL()
	{
		return mBaseUrl;
	}

	@Override
	public void loadData()
	{
		super.loadData();
	}

	@Override
	public void remoteDataLoadCompleted(boolean success,byte[] data)
	{
		super.remoteDataLoadCompleted(success, data);

		// Parsing only starts on a successful load; on failure no task is started.
		if (success) {
			new LoadLocalRealEstateTask(data, this, this).execute();
		}
	}
	
	@Override
	public void remoteDataLoadCompleted(boolean success, File dataFile) {
		super.remoteDataLoadCompleted(success, dataFile);
		
		if (success) {
			// Same as the byte overload, but the task parses the downloaded file instead of
			// in-memory data.
			new LoadLocalRealEstateTask(dataFile, this, this).execute();
		}
	}
	
	@Override
	public void handleItemSelected(SMPoi poi, Context context) {
		// The cast throws ClassCastException for any POI that is not a real estate object, so this
		// layer only expects its own parsed objects.
		Intent estateInfoIntent = new Intent(context, EstateInfoActivity.class);
		// The object travels as a Parcelable, so the activity gets a copy rebuilt by the Parcel
		// constructor, without sub-areas or loaded images.
		estateInfoIntent.putExtra(BLCRealEstateObject.INTENT_TAG, (BLCRealEstateObject)poi);
		context.startActivity(estateInfoIntent);
	}

	@Override
	public void poiLoadingFinished(List<? extends SMPoi> pois)
	{
		super.poiLoadingFinished(pois);
	}

	private class LoadLocalRealEstateTask extends SMPoiParsingTask {
		/**
		 * Compile-time constant, which is why a static field is allowed in this inner class.
		 */
		public static final String TAG = "smartMap";
		
		public LoadLocalRealEstateTask(byte[] data, SMLoadingProcessObserver observer, SMAnnotationLayer layer) {
			super(data, observer, layer);
		}
		
		public LoadLocalRealEstateTask(File dataFile, SMLoadingProcessObserver observer, SMAnnotationLayer layer) {
			super(dataFile, observer, layer);
		}
		
		@Override
		protected List<? extends SMPoi> doInBackground(Void... params) {
			// The base task's own result is discarded; only the parser's result below is returned.
			super.doInBackground(params);
			
			Log.d(TAG, "load Local RealEstate Data");
			// perform the data retrieval
			
			// Use the in-memory data if present, otherwise parse the data file
			BLCRealEstateParser parser;
			if (getData() != null) {
				parser = new BLCRealEstateParser(getData(), getLayer());
			} else {
				parser = new BLCRealEstateParser(getDataFile(), getLayer());
			}
			
			List<? extends SMPoi> realEstateObjects;
			// Any failure, missing file or otherwise, is logged and turned into a null result
			// instead of an exception.
			try {
				realEstateObjects = parser.loadPoiData();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Reading data from file failed while initializing real estate objects.", e);
				return null;
			} catch (Exception e) {
				Log.e(TAG, "Unknown error when loading or parsing poi data.", e);
				return null;
			}
			// A parser returning null is only logged; the null is still returned.
			if(realEstateObjects == null) {
				Log.e(TAG, "realEstateObjects == null after loading.");
			}
			else {
				Log.d(TAG, "loading finished " + realEstateObjects.size());
			}
			return realEstateObjects;
		}
	}
}

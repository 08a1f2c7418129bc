package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.annotation.layers.listeners.SMPoiEventListener;
import de.fenvilin.smartmap.annotation.loading.SMLoadingProcessObserver;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.data.parsing.SM3DCLPoiDataParser;
import de.fenvilin.smartmap.data.parsing.SMPoiParsingTask;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;
import de.fenvilin.smartmap.view.layers.SM3DCLPoiAnnotationOverlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * The implemented subclass of a SMAnnotationLayer for 3DCL formatted json
 * files. YOu should not use this class directly, instead an
 * SMAnnotationLayerFactory instance should be used to create and load new
 * annotation layers from 3DCL sources.
 * 
 */
public class SMPreparedAnnotationLayer extends SMAnnotationLayer implements
		SMPoiEventListener {

	private String mBaseUrl;
	private String mLocationBaseUrl;

	/**
	 * Creates a new instance with the given context, map view, and info window.
	 * This constructor should be used whenever creating an annotation layer
	 * whose {@link LayerConfig} is not known in advance.
	 * 
	 * @param context
	 *            the context to use
	 * @param mapView
	 *            the map view this layer will be used in
	 * @param infoWindow
	 *            the shared info window to use
	 */
	public SMPreparedAnnotationLayer(Context context, SMMapView mapView,
			InfoWindow infoWindow) {
		super(context, mapView, infoWindow);

	}

	/**
	 * Creates a new instance with the given config, context, map view and info
	 * window. This is the preferred constructor, whenever the {@link LayerConfig}
	 * is already known and a layer stub should be generated.
	 * 
	 * @param config
	 *            the config to use
	 * @param fallbackConfig
	 *            the fallback config to use
	 * @param context
	 *            the context to use
	 * @param mapView
	 *            the map view this layer will be used in
	 * @param infoWindow
	 *            the shared info window to use
	 * @throws MalformedURLException
	 *             if the remote url defined in the config is malformed
	 * @throws SMAnnotationLayerFactory.AnnotationLayerCreationFailedException
	 */
	public SMPreparedAnnotationLayer(LayerConfig config,
			ClassDefaultConfig fallbackConfig, Context context, 
			SMMapView mapView, InfoWindow infoWindow)
			throws MalformedURLException, SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
		super(config, fallbackConfig, context, mapView, infoWindow);

	}

	/**
	 * Updates the attributes from config for this instance, including the
	 * base url, the data url, the icon urls and the location base url.
	 * 
	 * @param config
	 *            the config to use
	 * @param fallbackConfig
	 *            the fallback config to use
	 * @throws MalformedURLException
	 */
	@Override
	public void updateAttributesFromConfig(LayerConfig config,
			ClassDefaultConfig fallbackConfig) throws MalformedURLException {
		// Both icon URLs are reset before the superclass applies the config, so it starts from
		// empty values rather than those of an earlier config.
		setLayerIconURL("");
		setMapIconURL("");
		super.updateAttributesFromConfig(config, fallbackConfig);
		// Every derived URL is plain concatenation, so the base URL must end with its own
		// separator. For example, base "b/" and layer id "x" give "b/x.json" and "b/x/logo.png".
		mBaseUrl = config.getValue(config.baseURL, fallbackConfig.baseURL);
		String iconURL = mBaseUrl + getLayerId() + "/logo.png";
		// A data URL set earlier is kept. It is derived from the base URL and layer id only when
		// none exists yet.
		if (getUrl() == null)
			setURL(new URL(mBaseUrl + getLayerId() + ".json"));
		setLayerIconURL(iconURL);
		// Only the URL is recorded here. No download of the icon is started.
		setMapIconWithoutLoading(iconURL);
		mLocationBaseUrl = config.getValue(config.locationBaseURL,
				fallbackConfig.locationBaseURL);
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public String getLocationBaseUrl() {
		return mLocationBaseUrl;
	}

	/**
	 * Builds the details URL from the location base URL and the poi id. The ".json" suffix is
	 * added only when missing, so "42" and "42.json" both give the base plus "42.json". The poi id
	 * must not be null.
	 */
	public String getLocationDetailsUrl(SMPoi poi) {
		if (poi.getId().endsWith(".json"))
			return getLocationBaseUrl() + poi.getId();
		else
			return getLocationBaseUrl() + poi.getId() + ".json";
	}

	/**
	 * Provides parsing support for 3DCL formatted data.
	 * 
	 * @param successful
	 *            indicates, wether the download was successful
	 * @param data
	 *            the bytes to be parsed
	 */
	@Override
	public void remoteDataLoadCompleted(boolean successful, byte[] data) {
		super.remoteDataLoadCompleted(successful, data);
		if (successful) {
			// Parsing runs only after a successful download. This layer is passed as both the
			// observer and the owning layer.
			new SM3DCLPoiDataParsingTask(data, this, this).execute();
		}
	}

	@Override
	public void remoteDataLoadCompleted(boolean successful, File file) {
		super.remoteDataLoadCompleted(successful, file);
		if (successful) {
			new SM3DCLPoiDataParsingTask(file, this, this).execute();
		}
	}

	/**
	 * The overlay starts empty. Pois are added once they are loaded.
	 */
	@Override
	protected AnnotationsOverlay initOverlay() {
		return new SM3DCLPoiAnnotationOverlay(getContext(),
				new ArrayList<>(), getMapView(),
				getInfoWindow(),this);
	}

	@Override
	public void poiLoadingFinished(List<? extends SMPoi> results) {
		super.poiLoadingFinished(results);
	}

	@Override
	public void handleItemSelected(SMPoi item, Context context) {
		String url = item.getWebSiteUrl();
		// A null or empty website URL shows a toast instead of opening a browser.
		if (url == null || url.length() == 0) {
			Toast.makeText(context,
					R.string.no_further_information_for_item_toast,
					Toast.LENGTH_LONG).show();
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(i);
		}
	}

	/**
	 * Inserts the marker directly into the quad tree or the overlay, if it is
	 * not contained yet, and redraws the map.
	 */
	@Override
	public void mapIconLoaded(SMPoi poi) {
		// Icons can arrive more than once for the same poi. The containment checks keep the marker
		// from being inserted twice.
		ClusterableAnnotation item = poi.getOverlayItem(null, getMapView());
		// Clustered layers keep their markers in the quad tree, and others keep them in the
		// overlay. Re-clustering and redrawing happen only when something was actually inserted.
		if (isClustered()) {
			if (!mQuadTree.containsAnnotation(item)) {
				mQuadTree.insertAnnotation(item);
				getMapView().doClustering();
				getMapView().invalidate();
			}
		} else {
			AnnotationsOverlay ol = getMapOverlay();
			if (!ol.getItems().contains(item)) {
				ol.addItem(item);
				getMapView().doClustering();
				getMapView().invalidate();
			}
		}
	}

	/**
	 * The implementation of the poi parsing task for 3DCL data. It keeps a
	 * reference to the parser, so that the loaded icon urls can be applied to
	 * the layer after parsing. Note, that both constructors are only varied
	 * inputs of {@link File} vs. <code>byte[]</code> inputs of the parser.
	 * 
	 */
	private class SM3DCLPoiDataParsingTask extends SMPoiParsingTask {

		public static final String TAG = "smartMap";
		private SM3DCLPoiDataParser mParser;

		/**
		 * Constructs a new instance with the given parser observer and annotation layer.
		 * 
		 * @param file the file to be parsed
		 * @param observer 
		 * 			the object, that wats to be notified about the completed parsing process
		 * @param layer 
		 * 			the layer, that belongs to the parsed pois
		 */
		public SM3DCLPoiDataParsingTask(File file, SMLoadingProcessObserver observer,
				SMAnnotationLayer layer) {
			super(file, observer, layer);
		}

		/**
		 * Constructs a new instance with the given parser observer and annotation layer.
		 * 
		 * @param data the bytes to be parsed
		 * @param observer 
		 * 			the object, that wats to be notified about the completed parsing process
		 * @param layer 
		 * 			the layer, that belongs to the parsed pois
		 */
		public SM3DCLPoiDataParsingTask(byte[] data,
				SMLoadingProcessObserver observer, SMAnnotationLayer layer) {
			super(data, observer, layer);
		}

		@Override
		protected List<? extends SMPoi> doInBackground(Void... params) {
			super.doInBackground(params);
			// Byte data wins. The file is parsed only when no byte data was given.
			if ((getData() == null) && getDataFile() != null) {
				mParser = new SM3DCLPoiDataParser(getDataFile(), getLayer());
			} else {
				mParser = new SM3DCLPoiDataParser(getData(), getLayer());
			}
			List<? extends SMPoi> pois = null;
			try {
				// A FileNotFoundException is only logged, and the task then returns a null list.
				pois = mParser.loadPoiData();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "File \"" + getDataFile().getPath()
						+ "\" could not be read while parsing 3DCL poi layer.",
						e);
			}
			return pois;
		}

		@Override
		protected void onPostExecute(List<? extends SMPoi> result) {
			super.onPostExecute(result);
			// The parser reports icon paths relative to the base URL. They are prefixed here after
			// the superclass has handled the results, and mParser was assigned in doInBackground.
			setLayerIconURL(mBaseUrl + mParser.getLoadedLayerIconUrl());
			setMapIconWithoutLoading(mBaseUrl + mParser.getLoadedMapIconUrl());
		}
	}
}

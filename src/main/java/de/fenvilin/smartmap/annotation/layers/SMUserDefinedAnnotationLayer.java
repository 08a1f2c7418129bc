package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Toast;

import de.fenvilin.smartmap.R;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.utils.SMLoadingCallback;
import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.layers.AnnotationsOverlay;
import de.fenvilin.smartmap.view.layers.SMSearchResultAnnotationOverlay;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * This class extends a SMAnnotationLayer by some functionality, that is
 * especially handy, when implementing search functionality on locations.
 * 
 */
public class SMUserDefinedAnnotationLayer extends SMAnnotationLayer {

	/**
	 * The layer owns this list. Every change pushes the whole list again through setAnnotations.
	 */
	private List<SMPoi> mUserDefinedPois;

	/**
	 * Constructs a new instance with the given context, map view, and info
	 * window. This constructor should be used whenever creating an annotation
	 * layer whose {@link LayerConfig} is not known in advance.
	 * 
	 * @param context
	 *            the context to use
	 * @param mapView
	 *            the map view this layer will be used in
	 * @param infoWindow
	 *            the shared info window to use
	 */
	public SMUserDefinedAnnotationLayer(Context context, SMMapView mapView,
			InfoWindow infoWindow) {
		super(context, mapView, infoWindow);
		// Runs after the superclass constructor, so the list and icons exist only from this point
		// on.
		initialize();
	}

	/**
	 * Creates a new instance with the given config, context, map view and info
	 * window. Use this constructor, whenever the {@link LayerConfig} is already
	 * known and a layer stub should be generated.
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
	public SMUserDefinedAnnotationLayer(LayerConfig config,
			ClassDefaultConfig fallbackConfig, Context context, SMMapView mapView,
			InfoWindow infoWindow) throws MalformedURLException,
			SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
		super(config, fallbackConfig, context, mapView, infoWindow);
		initialize();
	}

	/**
	 * Creates the poi list and sets the layer icon and map icon up front. The layer then never
	 * waits for icons to be loaded.
	 */
	private void initialize() {
		mUserDefinedPois = new ArrayList<SMPoi>();
		// Set custom icons beforehand as not relying on loading the internal
		// icons
		Bitmap layerIcon = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.ic_search);
		Bitmap mapIcon = BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.marker_place);
		setLayerIcon(new BitmapDrawable(getContext().getResources(), layerIcon));
		setMapIcon(new BitmapDrawable(getContext().getResources(), mapIcon));
	}

	@Override
	public void setLoadingCallback(SMLoadingCallback callback) {
		// Only stores the callback and does nothing else.
		mLoadingCallback = callback;
	}

	@Override
	public void updateAttributesFromConfig(LayerConfig config,
			ClassDefaultConfig fallbackConfig) throws MalformedURLException {
		super.updateAttributesFromConfig(config, fallbackConfig);
	}

	/**
	 * For {@link SMUserDefinedAnnotationLayer}s this method calls
	 * {@code setAnnotations} directly on the current set of managed pois, if
	 * there are any.
	 */
	@Override
	public void loadData() {
		// There is no remote data to load. Existing pois are re-applied only if the list has been
		// created and is not empty.
		if (mUserDefinedPois != null && !mUserDefinedPois.isEmpty()) {
			setAnnotations(mUserDefinedPois);
		}
	}

	/**
	 * Adds the given POI to this layer and updates the annotations of the
	 * layer.
	 * 
	 * @param result
	 *            the poi to add
	 */
	public void addPoi(SMPoi result) {
		// Duplicates are not filtered out, so adding the same poi twice stores it twice.
		mUserDefinedPois.add(result);
		setAnnotations(mUserDefinedPois);
	}

	/**
	 * Adds the given pois to this layer and updates the annotations of the
	 * layer.
	 * 
	 * @param results
	 *            the pois to add
	 */
	public void addPois(List<SMPoi> results) {
		// A null list throws a NullPointerException from addAll.
		mUserDefinedPois.addAll(results);
		setAnnotations(mUserDefinedPois);
	}

	/**
	 * Removes the given poi from the current list of user-defined pois.
	 * 
	 * @param poi
	 *            the poi to remove
	 */
	public void removePoi(SMPoi poi) {
		// Only the first equal entry is removed. If the poi is not present, the list stays the
		// same but is still re-applied.
		mUserDefinedPois.remove(poi);
		setAnnotations(mUserDefinedPois);
	}

	/**
	 * Clears the annotation layers and all pois that were added, as long as
	 * the layer has a map view.
	 */
	public void clearPois() {
		// Without a map view nothing is cleared, and both the annotations and the poi list remain.
		if (getMapView() != null) {
			// Annotations are emptied before the empty poi list is re-applied. The map is then
			// redrawn.
			getAnnotations().clear();
			mUserDefinedPois.clear();
			setAnnotations(mUserDefinedPois);
			getMapView().invalidate();
		}
	}

	@Override
	protected AnnotationsOverlay initOverlay() {
		return new SMSearchResultAnnotationOverlay(getContext(),
				new ArrayList<>(), getMapView(), getInfoWindow(), this);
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

}

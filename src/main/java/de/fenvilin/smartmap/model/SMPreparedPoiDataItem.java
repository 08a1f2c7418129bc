/*
 * A point of interest loaded from a prepared layer's JSON. update reads its coordinate, an
 * optional address and an optional logo path, which becomes an icon URL under the layer's base
 * URL. getOverlayItem builds and caches one Annotation and remembers the Context, which setMapIcon
 * and checkForNewMapIcon later reuse. prepareShow starts an asynchronous Universal Image Loader
 * fetch of the icon. The loader's callbacks install the bitmap with setMapIcon and then tell the
 * observer.
 */
package de.fenvilin.smartmap.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.SMPreparedAnnotationLayer;
import de.fenvilin.smartmap.annotation.layers.listeners.SMPoiEventListener;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.view.Annotation;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SMPreparedPoiDataItem extends SMPoi implements
		ImageLoadingListener {

	private static final String TAG = "SmartMap::SMPreparedPoiDataItem";
	private SMAddress mAddress;
	private SMPoiEventListener mObserver;
	/**
	 * Target view that displayImage needs; it is held here until a loading callback clears it.
	 */
	private ImageView mFakeImageView;
	private Context mOverlayItemContext;

	/**
	 * update has already run inside the super constructor, so a logo from the JSON wins and the
	 * guessed URL is used only when none was given. mObserver is still null during that update.
	 */
	public SMPreparedPoiDataItem(JSONObject o, SMAnnotationLayer layer,
			SMPoiEventListener anObserver, boolean guessRestfulMapIconURL)
			throws JSONException {
		super(o, layer);
		mObserver = anObserver;
		if ((getMapIconUrl() == null) && guessRestfulMapIconURL) {
			setGuessedMapIconURL();
		}
	}
	
	/**
	 * Requires the layer to be a SMPreparedAnnotationLayer, or the cast throws. With base "B",
	 * layer id "7" and id "42" the URL is "B7/42.png".
	 */
	private void setGuessedMapIconURL() {
		setMapIconUrl(((SMPreparedAnnotationLayer) getAnnotationLayer())
				.getBaseUrl()
				+ getAnnotationLayer().getLayerId() + "/" + getId() + ".png");
	}

	public SMPreparedPoiDataItem(JSONObject o, SMAnnotationLayer layer,
			SMPoiEventListener anObserver) throws JSONException {
		this(o, layer, anObserver, false);
	}
	
	@Override
	public void update(JSONObject object) throws JSONException {
		super.update(object);
		if (object != null && object != JSONObject.NULL) {

			// x is the longitude and y the latitude; both are required and throw JSONException
			// when missing.
			double x = object.getDouble("x");
			double y = object.getDouble("y");
			setCoordinate(new GeoPoint(y, x));

			// isNull is true both for a missing key and for JSON null, so the address is optional.
			// When present, its city, street and zip are required.
			if (!object.isNull(SMAddress.SM_ADDRESS)) {
				JSONObject addressObject = object
						.getJSONObject(SMAddress.SM_ADDRESS);
				mAddress = new SMAddress(addressObject);
			}
			
			// A JSON null logo comes back as the text "null", which is why that string is rejected
			// too. The logo path is appended to the layer's base URL.
			String logoURL = object.optString("logo", null);
			
			if ((logoURL != null) && (!logoURL.equals("null"))) {
				setMapIconUrl(((SMPreparedAnnotationLayer) getAnnotationLayer()).getBaseUrl() + logoURL );
			}
		}
	}

	public SMAddress getAddress() {
		return mAddress;
	}
	
	/**
	 * Falls back from this item's own icon to the layer's icon, and to null when neither exists.
	 */
	private Drawable getMarkerDrawable() {
		if (getMapIcon() != null) {
			return getMapIcon();
		} else {
			if (getAnnotationLayer().getMapIcon() != null) {
				return getAnnotationLayer().getMapIcon();
			} else {
				return null;
			}
		}
	}
	

	@Override
	public ClusterableAnnotation getOverlayItem(Context ctx, MapView mapView) {
		// Stored on every call because setMapIcon and checkForNewMapIcon later need its resources
		// for marker updates.
		mOverlayItemContext = ctx;
		if (mOverlayItem == null) {
			String description = getDescription();
			// An empty, missing or "null" description is replaced by the layer name.
			if (description == null || description.length() == 0
					|| description.equals("null")) {
				description = getAnnotationLayer().getLayerName();
			}

			Annotation annotation = new Annotation(mapView, this, getName(),
					description);
			if (mAddress != null) {
				annotation.setSubDescription(mAddress.getStreet());
			}

			annotation.setAnchor(0.5f, 0.5f);
			
			
			
			Drawable d = getMarkerDrawable();
			if (d != null) {
				annotation.setMarkerAndDensity(
						d,
						getAnnotationLayer().getContext().getResources());
			}

			// The layer can force its own icon; otherwise this item's icon is shown when it has
			// one.
			if ((getMapIcon() != null) && (!getAnnotationLayer().isUseLayerIconOnMap())) {
				annotation.setImage(getMapIcon());
			} else {
				annotation.setImage(getAnnotationLayer().getLayerIcon());
			}
			annotation.setRelatedObject(this);
			mOverlayItem = annotation;
		}

		return mOverlayItem;
	}
	
	@Override
	public void checkForNewMapIcon() {
		super.checkForNewMapIcon();
		Drawable d = getMarkerDrawable();
		mOverlayItem.setMarkerAndDensity(d, mOverlayItemContext.getResources());
		mOverlayItem.setImage(d);
	}
	
	@Override
	public void setMapIcon(BitmapDrawable icon) {
		super.setMapIcon(icon);
		// The base class has already set the image; this also swaps the marker, under the same
		// condition.
		if ((mOverlayItem != null) && (!getAnnotationLayer().isUseLayerIconOnMap())) {
			mOverlayItem.setMarkerAndDensity(icon, mOverlayItemContext.getResources());
		}
	}

	@Override
	public void prepareShow(Context context) {
		super.prepareShow(context);
		// Loads only when there is a URL, no icon yet and the layer allows per-item icons, so
		// calls after a successful load do nothing.
		if (getMapIconUrl() != null && getMapIcon() == null && (!getAnnotationLayer().isUseLayerIconOnMap()) ) {
			mFakeImageView = new ImageView(context);
			ImageLoader.getInstance().displayImage(getMapIconUrl(),
					mFakeImageView, this);
		}
	}
	
	@Override
	public boolean hasIndividualRemoteMapIcon() {
		return getMapIconUrl() != null && (!getAnnotationLayer().isUseLayerIconOnMap());
	}
	
	@Override
	public Bitmap getDetailBubbleBitmap() {
		Bitmap bitmap = null;
		try {
			BitmapDrawable bmd = (BitmapDrawable) getMapIcon();
			if (bmd != null) {
				bitmap = bmd.getBitmap();
			}
		} catch (ClassCastException e) {
		}
		return bitmap;
	}

	// ---------------------------------------------------
	//
	// UIL callbacks
	//
	// ---------------------------------------------------

	@Override
	public void onLoadingStarted(String imageUri, View view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		mFakeImageView = null;
		Log.d(TAG, "Loading for map icon failed for uri " + imageUri);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		mFakeImageView = null;
		// The bitmap is wrapped with the target view's resources. setMapIcon then updates any
		// shown annotation before the observer hears about it.
		if (loadedImage != null) {
			BitmapDrawable bd = new BitmapDrawable(view.getResources(),
					loadedImage);
			setMapIcon(bd);
			if (mObserver != null) {
				mObserver.mapIconLoaded(this);
			}
		} else {
			Log.i(TAG, "Error loading map image");
		}

	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		mFakeImageView = null;
		Log.d(TAG, "icon loading canceled for uri " + imageUri);
	}

}

/*
 * Abstract base for map points of interest. It keeps name, id, description, coordinate, an
 * optional map icon and its URL, and the annotation layer the point belongs to. It serves the
 * clusterer through getPoint, which returns the coordinate, and leaves building the map annotation
 * to subclasses via getOverlayItem. Subclasses keep the built annotation in mOverlayItem so that
 * setMapIcon can push a newly loaded icon onto it.
 */
package de.fenvilin.smartmap.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.clustering.Clusterable;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class SMPoi implements Clusterable {

	private String mName;
	private String mDescription;
	private GeoPoint mCoordinate;
	private Object mData;
	private String mId;
	private SMAnnotationLayer mLayer = null;
	private String mWebSiteUrl;
	/**
	 * False for points made with the no-argument constructor, true for those built from JSON.
	 */
	protected boolean mHasFurtherDetails;
	private BitmapDrawable mMapIcon;
	private String mMapIconUrl;

	protected ClusterableAnnotation mOverlayItem;

	public SMPoi() {

	}

	/**
	 * The layer is set before update because subclass overrides of update read it. Those overrides
	 * run here, before any subclass constructor body.
	 */
	public SMPoi(JSONObject o, SMAnnotationLayer layer) throws JSONException {
		mHasFurtherDetails = true;
		mLayer = layer;
		update(o);
	}

	public SMAnnotationLayer getAnnotationLayer() {
		return mLayer;
	}

	public void setAnnotationLayer(SMAnnotationLayer layer) {
		mLayer = layer;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	public void setData(Object data) {
		mData = data;
	}

	public Object getData() {
		return mData;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public GeoPoint getCoordinate() {
		return mCoordinate;
	}

	public void setCoordinate(GeoPoint coordinate) {
		mCoordinate = coordinate;
	}

	public void update(JSONObject object) throws JSONException {
		if (object != null) {
			// name and id are required and throw JSONException when missing. description falls
			// back to an empty string, and a JSON null arrives as the text "null".
			setName(object.getString("name"));
			setId(object.getString("id"));
			setDescription(object.optString("description"));
		}
	}

	public boolean hasIndividualRemoteMapIcon() {
		return false;
	}

	public Drawable getMapIcon() {
		return mMapIcon;
	}

	public void checkForNewMapIcon() {
	}

	public abstract ClusterableAnnotation getOverlayItem(Context ctx,
			MapView mapView);

	public boolean hasFurtherDetails() {
		return mHasFurtherDetails;
	}

	public void setHasFurtherDetails(boolean hasFurtherDetails) {
		mHasFurtherDetails = hasFurtherDetails;
	}

	public void prepareShow(Context ctx) {
	}
	
	@Override
	public GeoPoint getPoint() {
		return getCoordinate();
	}

	/**
	 * Returns the icon's bitmap, or null when no icon has been set.
	 */
	public Bitmap getDetailBubbleBitmap() {
		Bitmap bitmap = null;
		Drawable d = getMapIcon();
		if (d != null) {
			bitmap = ((BitmapDrawable) d).getBitmap();
		}
		return bitmap;
	}

	public String getWebSiteUrl() {
		return mWebSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.mWebSiteUrl = webSiteUrl;
	}

	public String getMapIconUrl() {
		return mMapIconUrl;
	}

	public void setMapIconUrl(String mapIconUrl) {
		this.mMapIconUrl = mapIconUrl;
	}
	
	/**
	 * Updates the shown annotation only once one has been built and the layer does not force its
	 * own icon. Whenever mOverlayItem is set, an annotation layer must be set too.
	 */
	public void setMapIcon(BitmapDrawable icon) {
		mMapIcon = icon;
		if ((mOverlayItem != null) && (!getAnnotationLayer().isUseLayerIconOnMap())) {
			mOverlayItem.setIcon(icon);
		}
	}

}

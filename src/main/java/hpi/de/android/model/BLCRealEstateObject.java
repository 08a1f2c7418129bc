/*
 * Models one real estate point of interest read from JSON: update fills address, description,
 * infrastructure, parking, several URLs, the category list and sub-areas, each from its own key
 * and each tolerating a missing key. The coordinate comes from the address, and the name falls
 * back to the street when no usable name is set. The categories pick the marker drawable, the
 * annotation subtitle and the bubble image, and the annotation is built once and cached. Images
 * are fetched lazily from their URLs by the load methods. Objects cross activity boundaries as
 * Parcelables carrying only a subset of the fields.
 */
package hpi.de.android.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.fenvilin.smartmap.annotation.layers.SMAnnotationLayer;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.model.SMAddress;
import de.fenvilin.smartmap.model.SMPoi;
import de.fenvilin.smartmap.view.Annotation;

import hpi.de.android.R;
import hpi.de.android.realestate.BLCRealEstateCategory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class BLCRealEstateObject extends SMPoi implements Parcelable {
	// Bundle name to identify real estate obj in intents
	public static final String 			INTENT_TAG				= "realEstateObj";
	
	private static final String 		TAG = "smartMap";
	/**
	 * Source of both the map coordinate and the fallback name; null when the JSON has no address
	 * object.
	 */
	private SMAddress					address;
	private String 						infrastructure;
	private String 						description;
	private URL 						detailsURL;
	private URL 						thumbnailURL;
	private URL 						siteplanURL;
	private URL 						mapURL;
	private URL 						linkUrl;
	private String 						parking;
	/**
	 * Appended to on each update and never cleared; its first entry selects the marker and the
	 * bubble image.
	 */
	private List<BLCRealEstateCategory> realEstateTypes;
	/**
	 * Null until a subareas object has been parsed.
	 */
	private List<BLCSubArea> subAreas;
	/**
	 * The three images stay null until the matching load method succeeds, and none of them is
	 * written to the parcel.
	 */
	private Bitmap 						thumbnailImage;
	private Bitmap 						siteplanImage;
	private Bitmap 						mapImage;
	
	// attributes stored in input data
	public static final String SM_ADDRESS		= "address";
	public static final String SM_ID			= "id";
	public static final String SM_TYPE			= "type";
	public static final String SM_DESCRIPTION	= "description";
	public static final String SM_INFRASTRUCTURE  = "infrastructure";
	public static final String SM_NAME			= "name";
	public static final String SM_URI			= "uri";
	public static final String SM_PHOTO			= "photo";
	public static final String SM_LINK			= "link";
	public static final String SM_MAP			= "map";
	public static final String SM_SITEPLAN		= "siteplan";
	public static final String SM_PARKING		= "parking";
	public static final String SM_SUBAREAS		= "subareas";
	
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents flag is needed.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order of the Parcel constructor; adding,
		// removing or reordering a field means changing both. Sub-areas, images and the
		// further-details flag are not written, so a parcelled copy lacks them.
		out.writeString(getId());
		out.writeString(getName());
		out.writeString(description);
		out.writeString(infrastructure);
		out.writeString(parking);
		// Each optional URL is preceded by a 1/0 presence flag; e.g. a null details URL writes
		// only 0, and the reader then skips its readString.
		out.writeInt(detailsURL != null ? 1 : 0);
		if(detailsURL != null) {
			out.writeString(detailsURL.toString());
		}
		out.writeInt(thumbnailURL != null ? 1 : 0);
		if(thumbnailURL != null) {
			out.writeString(thumbnailURL.toString());
		}
		out.writeInt(siteplanURL != null ? 1 : 0);
		if(siteplanURL != null) {
			out.writeString(siteplanURL.toString());
		}
		out.writeInt(mapURL != null ? 1 : 0);
		if(mapURL != null) {
			out.writeString(mapURL.toString());
		}
		out.writeInt(linkUrl == null ? 0 : 1);
		if(linkUrl != null) {
			out.writeString(linkUrl.toString());
		}
		out.writeParcelable(getAddress(), flags);
		out.writeList(realEstateTypes);
	}
	
	public BLCRealEstateObject(Parcel in) {
		// Reads fields in the order writeToParcel wrote them. Infrastructure and parking go
		// through setters that ignore null, "null" and empty, so such values come back unset.
		setId(in.readString());
		setName(in.readString());
		setDescription(in.readString());
		setInfrastructure(in.readString());
		setParking(in.readString());
		if (in.readInt() == 1) {
			setDetailsURL(in.readString());
		}
		if (in.readInt() == 1) {
			setThumbnailURL(in.readString());
		}
		if(in.readInt() == 1) {
			setSiteplanURL(in.readString());
		}
		if(in.readInt() == 1) {
			setMapURL(in.readString());
		}
		if(in.readInt() == 1) {
			setLinkURL(in.readString());
		}
		setAddress((SMAddress) in.readParcelable(getClass().getClassLoader()));
		// A fresh list is needed because readList only adds into the list it is given.
		realEstateTypes = new ArrayList<BLCRealEstateCategory>();
		in.readList(realEstateTypes, null);
	}
	
	public BLCRealEstateObject(String name) {
		setName(name);
	}
	
	public BLCRealEstateObject(JSONObject object, SMAnnotationLayer layer) throws JSONException {
		super(object, layer);
		// Sets the inherited flag marking that this object offers further details.
		mHasFurtherDetails = true;
	}

	@Override
	public void update(JSONObject object) throws JSONException {
		// Superclass fields come first, then this class's own optional fields; a null object
		// changes nothing beyond what the superclass does.
		super.update(object);
		
		if(object != null) {
			// optional fields/sub-objects
			setAddress(object);
			// Each setter handles its own missing or malformed key, so one absent field does not
			// stop the ones after it.
			setDescription(object);
			setInfrastructure(object);
			setLinkURI(object);
			setParking(object);
			setDetailsURL(object);
			setThumbnailURL(object);
			setSiteplanURL(object);
			setMapURL(object);
			setRealEstateType(object);
			setRealEstateSubAreas(object);
		}
	}
	
	public List<BLCSubArea> getSubAreas() {
		return subAreas;
	}
	
	private void setRealEstateSubAreas(JSONObject object) {
		try {
			// getJSONObject throws when the key is missing, leaving subAreas as before; the list
			// is only replaced once the object exists.
			JSONObject jsubAreas = object.getJSONObject(SM_SUBAREAS);
			subAreas = new ArrayList<BLCSubArea>();
			Iterator<String> it = jsubAreas.keys();
			while(it.hasNext()) {
				String key = it.next();
				// Keys are numeric category values, e.g. key "3" maps to the category for 3, and
				// the value under it is parsed into one sub-area.
				BLCRealEstateCategory type = BLCRealEstateCategory.getType(Integer.parseInt(key));
				subAreas.add(new BLCSubArea(type, jsubAreas.getJSONObject(key)));
			}
		} catch (JSONException e) {
			// A failure part way through keeps the sub-areas added before it.
			Log.e(TAG, "Parsing exception at RealEstate " + getId(), e);
		}
	}

	private void setRealEstateType(JSONObject object) {
		// Created on first call, so once update has run, getMarkerDrawable and getOverlayItem see
		// an empty list rather than null.
		if(realEstateTypes == null) {
			realEstateTypes = new ArrayList<BLCRealEstateCategory>();		
		}
		try {
			// A missing or non-array type key leaves the list as it was, which may be empty.
			JSONArray jsonArray = object.getJSONArray(SM_TYPE);

			for(int i = 0; i < jsonArray.length(); i++) {
				// Each integer in the type array is mapped to a category and appended after any
				// already present.
				realEstateTypes.add(BLCRealEstateCategory.getType(jsonArray.getInt(i)));
			}
		} catch (JSONException e) {
		}
	}
	
	public List<BLCRealEstateCategory> getRealEstateTypes() {
		return realEstateTypes;
	}
	
	public void setId(JSONObject object) {
		try {
			setId(object.getString(SM_ID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getName() {
		String name = super.getName();
		// Example: a stored name of "NULL" or "" with an address returns the address's street;
		// without an address the raw name, possibly null, is returned.
		if((name == null || name.equalsIgnoreCase("null") || name.length() <= 0) && address != null) {
			name = address.getStreet();
		} 
		
		return name;
	}
	
	public void setName(JSONObject object) {
		// optString gives an empty string for a missing key, which is stored and then makes
		// getName fall back to the street.
		String name = object.optString(SM_NAME);
		if(name != null) {
			setName(name);
		}
	}

	public URL getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(JSONObject object) {
		try {
			// A missing photo key gives an empty string, which new URL rejects, so the catch only
			// logs and the field stays unchanged.
			String thumbnailUrlString = object.optString(SM_PHOTO);
			if (thumbnailUrlString != null) {
				setThumbnailURL(new URL(thumbnailUrlString));
			}
		} catch (MalformedURLException e) {
			Log.i(TAG, getId() + ": thumbnail url invalid");
		}
	}
	
	
	public void setThumbnailURL(String thumbnailURL) {
		try {
			// On a malformed string the stack trace is printed and the previous URL stays.
			setThumbnailURL(new URL(thumbnailURL));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public void setThumbnailURL(URL thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}
	
	public URL getSiteplanURL() {
		return siteplanURL;
	}
	
	public void setSiteplanURL(JSONObject object) {
		try {
			// Same handling as the thumbnail: a missing or malformed value only logs.
			String siteplanUrlString = object.optString(SM_SITEPLAN);
			if(siteplanUrlString != null) {
				setSiteplanURL(new URL(siteplanUrlString));
			}
		} catch (MalformedURLException e) {
			Log.i(TAG, getId() + ": siteplan url invalid");
		}
	}

	public void setSiteplanURL(String siteplanURL) {
		try {
			setSiteplanURL(new URL(siteplanURL));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public void setSiteplanURL(URL siteplanURL) {
		this.siteplanURL = siteplanURL;
	}
	
	public URL getMapURL() {
		return mapURL;
	}

	public void setMapURL(JSONObject object) {
		try {
			// Same handling as the thumbnail: a missing or malformed value only logs.
			String mapUrlString = object.optString(SM_MAP);
			if(mapUrlString != null) {
				setMapURL(new URL(mapUrlString));
			}
		} catch (MalformedURLException e) {
			Log.i(TAG, getId() + ": map url invalid");
		}
	}
	
	public void setMapURL(String mapURL) {
		try {
			setMapURL(new URL(mapURL));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public void setMapURL(URL mapURL) {
		this.mapURL = mapURL;
	}
	
	public URL getDetailsURL() {
		return detailsURL;
	}

	public void setDetailsURL(JSONObject object) {
		// A missing uri yields an empty string, which the String overload fails to parse and only
		// logs.
		String detailURL = object.optString(SM_URI);
		if(detailURL != null) {
			setDetailsURL(detailURL);
		}
	}
	
	public void setDetailsURL(String detailsURL) {
		try {
			setDetailsURL(new URL(detailsURL));
		} catch (MalformedURLException e) {
			Log.i(TAG, "no Details URL for RealEstateObject" + getId());
		}
	}

	public void setDetailsURL(URL detailsURL) {
		this.detailsURL = detailsURL;
	}
	
	/**
	 * Get the infrastructure value of this real estate object
	 * @return 
	 */
	public String getInfrastructure() {
		return infrastructure;
	}
	
	public void setInfrastructure(JSONObject object) {
		try {
			// getString throws for a missing key, which keeps the previous value; a present value
			// still passes the null/"null"/empty filter.
			setInfrastructure(object.getString(SM_INFRASTRUCTURE));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Set the infrastructure value of this real estate object,
	 * ignoring null, "null" and empty values
	 * 
	 * @param infrastructure
	 */
	public void setInfrastructure(String infrastructure) {
		if(infrastructure != null && !infrastructure.equals("null") && infrastructure.length() > 0) {
			this.infrastructure = infrastructure;
		}
	}
	
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		// Unlike infrastructure and parking, any value is stored as given, null included.
		this.description = description;
	}
	
	public void setDescription(JSONObject object) {
		try {
			setDescription(object.getString(SM_DESCRIPTION));
		} catch (JSONException e) {
		}
	}
	
	public URL getLinkURL() {
		return linkUrl;
	}
	
	public void setLinkURI(JSONObject object) {
		try {
			// A missing link key keeps the previous URL.
			setLinkURL(object.getString(SM_LINK));
		} catch (JSONException e) {
		}
	}
	
	public void setLinkURL(String linkUrl) {
		try {
			// On a malformed link the previous URL stays and only a stack trace is printed.
			this.linkUrl = new URL(linkUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public String getParking() {
		return parking;
	}
	
	public void setParking(JSONObject object) {
		try {
			setParking(object.getString(SM_PARKING));
		} catch (JSONException e) {
		}
	}

	public void setParking(String parking) {
		if(parking != null && !parking.equals("null") && parking.length() > 0) {
			this.parking = parking;
		}
	}
	
	public SMAddress getAddress() {
		return address;
	}
	
	public void setAddress(JSONObject object) {
		try {
			// Without an address object the address is left as it was, and getCoordinate and the
			// name fallback depend on it.
			setAddress(new SMAddress(object.getJSONObject(SM_ADDRESS)));
		} catch (JSONException e) {
			Log.i(TAG, getId() + ": no address information available");
		}
	}
	
	public void setAddress(SMAddress address) {
		this.address = address;
	}
	
	@Override
	public boolean hasIndividualRemoteMapIcon() {
		// Reports no per-object remote icon; the marker comes from the local drawables chosen in
		// getMarkerDrawable.
		return false;
	}

	@SuppressLint("NewApi") 
	public Drawable getMarkerDrawable(Context context) {
		Drawable drawable;
		// The resource name is built from the first category's value: with one category of value 4
		// the lookup is "markercat4", with two or more it is "markercat4_2", and with none the
		// default marker is used.
		if(realEstateTypes.size() == 1) {
			int markerID = context.getResources().getIdentifier(
					"drawable/markercat" + realEstateTypes.get(0).getValue(), "drawable", context.getPackageName());
			// API 21 and up use the overload that takes a theme, passing null; older versions use
			// the single-argument form.
			if (Build.VERSION.SDK_INT >= 21) {
			    drawable = context.getResources().getDrawable(markerID, null);
			} else {
			    drawable = context.getResources().getDrawable(markerID);
			}
		} else if(realEstateTypes.size() >= 1) {
			int markerID = context.getResources().getIdentifier(
					"drawable/markercat" + realEstateTypes.get(0).getValue() + "_2", 
					"drawable", context.getPackageName());
			if (Build.VERSION.SDK_INT >= 21) {
			    drawable = context.getResources().getDrawable(markerID, null);
			} else {
			    drawable = context.getResources().getDrawable(markerID);
			}
		} else {
			if (Build.VERSION.SDK_INT >= 21) {
			    drawable = context.getResources().getDrawable(R.drawable.marker_default, null);
			} else {
			    drawable = context.getResources().getDrawable(R.drawable.marker_default);
			}
		}
		return drawable;
	}

	public Bitmap getThumbnailImage() {
		return thumbnailImage;
	}

	public void loadThumbnailImage() throws IOException {
		// Loads at most once: it is skipped without a URL or once an image exists. The network
		// read runs on the calling thread, and try-with-resources closes the stream even if
		// decoding fails.
		if(thumbnailURL != null && thumbnailImage == null) {
			try (InputStream in = thumbnailURL.openConnection().getInputStream()) {
				// decodeStream returns null for data it cannot decode, which leaves the field null
				// so a later call tries again.
				thumbnailImage = BitmapFactory.decodeStream(in);
			}
		}
	}
	
	public Bitmap getSiteplanImage() {
		return siteplanImage;
	}
	
	public void loadSiteplanImage() throws IOException {
		if(siteplanURL != null && siteplanImage == null) {
			// Same lazy, one-time fetch as the thumbnail.
			try (InputStream in = siteplanURL.openConnection().getInputStream()) {
				siteplanImage = BitmapFactory.decodeStream(in);
			}
		}
	}
	
	public Bitmap getMapImage() {
		return mapImage;
	}
	
	public void loadMapImage() throws IOException {
		if(mapURL != null && mapImage == null) {
			// Same lazy, one-time fetch as the thumbnail.
			try (InputStream in = mapURL.openConnection().getInputStream()) {
				mapImage = BitmapFactory.decodeStream(in);
			}
		}
	}
	
	@Override
	public String toString() {
		return "RealEstate ID " + getId()  + " Name: " + getName();
	}
	
	/**
	 * Returns the coordinate of the real estate object from its address field.
	 */
	@Override
	public GeoPoint getCoordinate() {
		// Null without an address, so an object lacking one has no position.
		return address == null ? null : address.getLocation();
	}

	@Override
	public ClusterableAnnotation getOverlayItem(Context ctx, MapView mapView) {
		// Built once and cached in the inherited field, so later calls return the same annotation
		// even if the fields change afterwards.
		if (mOverlayItem == null) {
			Annotation a = new Annotation(
					mapView,
					this,
					getName(),
					getAddress().toString());
			a.setAnchor(0.5f, 1);
			
			StringBuilder sBuilder = new StringBuilder();
			// Builds the subtitle as a comma list of category display names.
			for(BLCRealEstateCategory category: getRealEstateTypes()) {
				sBuilder.append(category.getDisplayName());
				sBuilder.append(", ");
			}
			int curLeng = sBuilder.length();
			// Trims the trailing separator, e.g. "A, B, " (6 chars) loses its last 2 chars to give
			// "A, B"; with no categories the length is 0 and no subtitle is set.
			if (curLeng>=3) {
				sBuilder.delete(curLeng-2,curLeng);
				a.setSubDescription(sBuilder.toString());
			}

			a.setIcon(getMarkerDrawable(ctx));
			// Needs a non-null address, since getAddress().toString() above is called
			// unconditionally. Without a type there is no image.
			if (!getRealEstateTypes().isEmpty()) {
				a.setImage(getRealEstateTypes().get(0).getIcon());
			}
			a.setRelatedObject(this);
			mOverlayItem = a;
		}
		return mOverlayItem;
	}
	
	@Override
	public Bitmap getDetailBubbleBitmap() {
		// Requires the first type's icon to be a BitmapDrawable; without a type there is none.
		if (getRealEstateTypes().isEmpty()) {
			return null;
		}
		BLCRealEstateCategory cat = getRealEstateTypes().get(0);
		return ((BitmapDrawable)cat.getIcon()).getBitmap();
	}
	/**
	 * Parcelable Creator for the real estate object.
	 * The constructor depends on the writeToParcel-method.
	 */
	public static final Parcelable.Creator<BLCRealEstateObject> CREATOR = new Creator<BLCRealEstateObject>() {
		@Override
		public BLCRealEstateObject createFromParcel(Parcel in) {
			// Delegates to the Parcel constructor, which reads fields in writeToParcel's order.
			return new BLCRealEstateObject(in);
		}

		@Override
		public BLCRealEstateObject[] newArray(int size) {
			// Used by Parcel to allocate typed arrays; the elements start as null.
			return new BLCRealEstateObject[size];
		}
	};
}

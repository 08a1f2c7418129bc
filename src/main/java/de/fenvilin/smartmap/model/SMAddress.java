/*
 * Holds a postal address with an optional map position. It is built from a server JSON object,
 * from a bare GeoPoint, or from an Android Parcel. The JSON constructor reads street, zip and
 * city, and turns a nested location object into a GeoPoint. The Parcel pair, writeToParcel and the
 * Parcel constructor, carries only the five text fields. toString joins the non-empty parts into a
 * multi-line label.
 */
package de.fenvilin.smartmap.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class SMAddress implements Parcelable {

	private static final String TAG = "SMARTMAP::SMAddress";

	/**
	 * Keys of the JSON form read by the JSON constructor. The address key lets callers find this
	 * object inside a larger record.
	 */
	public static final String SM_ADDRESS = "address";
	public static final String SM_STREET = "street";
	public static final String SM_ZIP = "zip";
	public static final String SM_CITY = "city";
	public static final String SM_LOCATION = "location";
	public static final String SM_LOCATION_X = "x";
	public static final String SM_LOCATION_Y = "y";
	private String recipient, street, streetLine2, zip, city;
	private GeoPoint location;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the five strings in a fixed order, which the Parcel constructor must read back in the
	 * same order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(recipient);
		out.writeString(street);
		out.writeString(streetLine2);
		out.writeString(zip);
		out.writeString(city);
	}

	public static final Parcelable.Creator<SMAddress> CREATOR = new Parcelable.Creator<SMAddress>() {

		@Override
		public SMAddress createFromParcel(Parcel in) {
			return new SMAddress(in);
		}

		@Override
		public SMAddress[] newArray(int size) {
			return new SMAddress[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; swapping two of these lines
	 * would silently swap the values.
	 */
	public SMAddress(Parcel in) {
		setRecipient(in.readString());
		setStreet(in.readString());
		setStreetLine2(in.readString());
		setZip(in.readString());
		setCity(in.readString());
	}
	
	public SMAddress(GeoPoint location) {
		setLocation(location);
	}

	public SMAddress(JSONObject jAddress) throws JSONException {

		// getString throws JSONException when city, street or zip is missing, so the whole address
		// fails instead of coming out partial.
		setCity(jAddress.getString(SM_CITY));
		setStreet(jAddress.getString(SM_STREET));
		setZip(jAddress.getString(SM_ZIP));
		JSONObject jLocation = jAddress.optJSONObject(SM_LOCATION);
		if (jLocation != null && jLocation != JSONObject.NULL) {
			// y is taken as the latitude and x as the longitude.
			double latitude = jLocation.getDouble(SM_LOCATION_Y);
			double longitude = jLocation.getDouble(SM_LOCATION_X);
			// A zero in either coordinate counts as no position: {"x": 8.4, "y": 0} leaves
			// location null and logs the street.
			if (latitude != 0 && longitude != 0) {
				location = new GeoPoint(latitude, longitude);
			} else {
				location = null;
				Log.i(TAG, "Invalid location for address: " + getStreet());
			}
		} else {
			location = null;
		}
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetLine2() {
		return streetLine2;
	}

	public void setStreetLine2(String streetLine2) {
		this.streetLine2 = streetLine2;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	@Override
	public String toString() {
		String address = "";
		if (recipient != null && recipient.length() > 0) {
			address += recipient;
			address += "\n";
		}
		if (street != null && street.length() > 0) {
			address += street;
			address += "\n";
		}
		if (streetLine2 != null && streetLine2.length() > 0) {
			address += streetLine2;
			address += "\n";
		}
		// Zip and city go out only together, as "zip, city" with no trailing newline. Recipient
		// "A", street "B", zip "1" and city "C" give "A\nB\n1, C", and a city without a zip is
		// dropped.
		if (city != null && city.length() > 0) {
			if (zip != null && zip.length() > 0) {
				address += zip + ", " + city;
			}
		}
		return address;
	}

	public GeoPoint getLocation() {
		return location;
	}

	public void setLocation(GeoPoint location) {
		this.location = location;
	}

}

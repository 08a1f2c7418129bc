package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * Corner coordinates in degrees; keys missing from the JSON stay 0.0.
 */
public class BoundingBox {

    @SerializedName("nelat")
    public double nelat;

    @SerializedName("nelon")
    public double nelon;

    @SerializedName("swlat")
    public double swlat;

    @SerializedName("swlon")
    public double swlon;

    /**
     * Returns the geopoint of 'north-east' corner
     *
     * @return geopoint of NE corner
     */
    public IGeoPoint getNE() {
        // A new GeoPoint is built on every call.
        return new GeoPoint(this.nelat, this.nelon);
    }

    /**
     * Returns the geopoint of 'south-west' corner
     *
     * @return geopoint of SW corner
     */
    public IGeoPoint getSW() {
        return new GeoPoint(this.swlat, this.swlon);
    }

}

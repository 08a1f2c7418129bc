/*
 * Delegates geocoding to the platform Geocoder and, when the base class holds a bounding box,
 * restricts the search to it.
 */
package de.fenvilin.smartmap.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import de.fenvilin.smartmap.config.BoundingBox;

import java.io.IOException;
import java.util.List;

public class GoogleGeocoder extends SMGeocoder {

    private Geocoder mGeocoder;

    public GoogleGeocoder(Context context) {
        super(context);

        mGeocoder = new Geocoder(context);
    }

    @Override
    public List<Address> geocode(String searchString, int maxResults) throws IOException {
        List<Address> addresses = null;

        BoundingBox b = getSearchBounds();

        // The box goes in as south-west latitude and longitude, then north-east latitude and
        // longitude, which is the lower-left then upper-right order the bounded
        // getFromLocationName takes. Without bounds the search is unrestricted.
        if (getSearchBounds() != null) addresses = mGeocoder.getFromLocationName(searchString,
                maxResults, b.getSW().getLatitude(), b.getSW().getLongitude(), b.getNE()
                        .getLatitude(), b.getNE().getLongitude());
        else addresses = mGeocoder.getFromLocationName(searchString, maxResults);

        return addresses;
    }
}

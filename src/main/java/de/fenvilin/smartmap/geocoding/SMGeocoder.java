/*
 * Common base for geocoders. It holds the Context that subclasses use for resources and locale,
 * plus an optional BoundingBox a subclass may use to limit searches; each subclass implements
 * geocode for a search string and a result limit.
 */
package de.fenvilin.smartmap.geocoding;

import android.content.Context;
import android.location.Address;

import de.fenvilin.smartmap.config.BoundingBox;

import java.io.IOException;
import java.util.List;

public abstract class SMGeocoder {
    private Context mContext;

    /**
     * Null means unbounded; GoogleGeocoder reads it on each call, so a change takes effect on the
     * next geocode.
     */
    private BoundingBox mSearchBounds;

    public SMGeocoder(Context context) {
        setContext(context);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public abstract List<Address> geocode(String searchString, int maxResults) throws IOException;

    public BoundingBox getSearchBounds() {
        return mSearchBounds;
    }

    public void setSearchBounds(BoundingBox searchBounds) {
        this.mSearchBounds = searchBounds;
    }

}

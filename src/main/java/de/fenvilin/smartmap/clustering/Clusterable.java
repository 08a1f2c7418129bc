/*
 * Contract for any object that reports one geographic point to be clustered.
 */
package de.fenvilin.smartmap.clustering;

import org.osmdroid.util.GeoPoint;

public interface Clusterable {
    public GeoPoint getPoint();
}

// Stands in for osmbonuspack's KmlGeometry: the coordinates of a placemark.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public abstract class KmlGeometry {
    public ArrayList<GeoPoint> mCoordinates = new ArrayList<>();

    public abstract Overlay buildOverlay(MapView map, Style defaultStyle, KmlPlacemark placemark);
}

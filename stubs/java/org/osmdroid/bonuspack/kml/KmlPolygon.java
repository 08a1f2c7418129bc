// Stands in for osmbonuspack's KmlPolygon: an outer ring with holes, drawn as an osmdroid Polygon.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;

public class KmlPolygon extends KmlGeometry {
    public ArrayList<ArrayList<GeoPoint>> mHoles = new ArrayList<>();

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlPlacemark placemark) {
        Polygon polygon = new Polygon(map.getContext());
        polygon.setPoints(mCoordinates);
        polygon.setHoles(mHoles);
        polygon.setFillColor(defaultStyle.mFillColor);
        polygon.setStrokeColor(defaultStyle.mLineColor);
        polygon.setStrokeWidth(defaultStyle.mLineWidth);
        polygon.setTitle(placemark.mName);
        polygon.setSnippet(placemark.mDescription);
        return polygon;
    }
}

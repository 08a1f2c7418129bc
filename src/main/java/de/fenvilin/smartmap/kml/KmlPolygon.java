/*
 * Takes over the outer ring and the holes of a parsed bonuspack polygon and renders the placemark
 * with the project's Polygon. buildOverlay takes the fill from the style's fill colour, the
 * outline from its line colour and width, and the bubble title and snippet from the placemark.
 */
package de.fenvilin.smartmap.kml;

import de.fenvilin.smartmap.view.overlay.Polygon;

import org.osmdroid.bonuspack.kml.KmlGeometry;
import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * KML polygon drawn as the project's Polygon, which follows the map orientation. The given
 * geometry must be a KML polygon.
 */
public class KmlPolygon extends org.osmdroid.bonuspack.kml.KmlPolygon {

    public KmlPolygon(KmlGeometry polygon) {
        mCoordinates = polygon.mCoordinates;
        // The cast throws ClassCastException for any other geometry, such as a line string passed
        // in by mistake.
        mHoles = ((org.osmdroid.bonuspack.kml.KmlPolygon) polygon).mHoles;
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlPlacemark placemark) {
        // Unlike the line string in this package, the project's Polygon is built with the map's
        // context.
        Polygon polygon = new Polygon(map.getContext());
        polygon.setPoints(mCoordinates);
        // Holes are kept as a separate list, so areas inside them are left unfilled.
        polygon.setHoles(mHoles);
        polygon.setFillColor(defaultStyle.mFillColor);
        polygon.setStrokeColor(defaultStyle.mLineColor);
        polygon.setStrokeWidth(defaultStyle.mLineWidth);
        polygon.setTitle(placemark.mName);
        polygon.setSnippet(placemark.mDescription);
        return polygon;
    }
}

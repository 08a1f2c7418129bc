/*
 * Takes over the coordinates of a parsed bonuspack line string and renders the placemark with the
 * project's Polyline instead of the library's own overlay. buildOverlay copies the line colour and
 * width from the default style, and the placemark's name and description for the info bubble.
 */
package de.fenvilin.smartmap.kml;

import de.fenvilin.smartmap.view.overlay.Polyline;

import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * KML line string drawn as the project's Polyline, which follows the map orientation.
 */
public class KmlLineString extends org.osmdroid.bonuspack.kml.KmlLineString {

    public KmlLineString(org.osmdroid.bonuspack.kml.KmlLineString lineString) {
        // Only the coordinate list carries over; no other field of the source line string is
        // taken.
        mCoordinates = lineString.mCoordinates;
    }

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlPlacemark placemark) {
        Polyline line = new Polyline();
        line.setPoints(mCoordinates);
        // Only defaultStyle is read here; the placemark's own style object is not consulted.
        line.setColor(defaultStyle.mLineColor);
        line.setWidth(defaultStyle.mLineWidth);
        line.setTitle(placemark.mName);
        line.setSnippet(placemark.mDescription);
        return line;
    }
}

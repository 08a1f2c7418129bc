// Stands in for osmbonuspack's KmlLineString: a line, drawn as an osmdroid Polyline.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class KmlLineString extends KmlGeometry {

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlPlacemark placemark) {
        Polyline line = new Polyline(map.getContext());
        line.setPoints(mCoordinates);
        line.setColor(defaultStyle.mLineColor);
        line.setWidth(defaultStyle.mLineWidth);
        line.setTitle(placemark.mName);
        line.setSnippet(placemark.mDescription);
        return line;
    }
}

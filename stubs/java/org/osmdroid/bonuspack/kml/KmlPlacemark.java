// Stands in for osmbonuspack's KmlPlacemark: a feature with one geometry.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class KmlPlacemark extends KmlFeature {
    public KmlGeometry mGeometry;

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Object styler, KmlDocument kmlDocument) {
        return mGeometry == null ? null : mGeometry.buildOverlay(map, defaultStyle, this);
    }
}

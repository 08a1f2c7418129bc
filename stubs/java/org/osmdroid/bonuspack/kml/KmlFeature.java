// Stands in for osmbonuspack's KmlFeature: a named node of a parsed KML/GeoJSON document.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public abstract class KmlFeature {
    public String mName;
    public String mDescription;

    /**
     * Builds the osmdroid overlay for this feature, or null when there is nothing to draw. The
     * styler is not used here.
     */
    public abstract Overlay buildOverlay(MapView map, Style defaultStyle, Object styler, KmlDocument kmlDocument);
}

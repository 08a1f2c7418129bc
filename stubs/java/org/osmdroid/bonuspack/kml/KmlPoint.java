// Stands in for osmbonuspack's KmlPoint: a single position, drawn as a Marker.
package org.osmdroid.bonuspack.kml;

import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class KmlPoint extends KmlGeometry {

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, KmlPlacemark placemark) {
        Marker marker = new Marker(map);
        marker.setPosition(mCoordinates.get(0));
        marker.setTitle(placemark.mName);
        marker.setSnippet(placemark.mDescription);
        if (defaultStyle.mIcon != null) {
            marker.setIcon(new BitmapDrawable(map.getContext().getResources(), defaultStyle.mIcon));
        }
        return marker;
    }
}

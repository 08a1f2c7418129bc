// Stands in for osmbonuspack's KmlFolder: a feature holding other features.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;

public class KmlFolder extends KmlFeature {
    public ArrayList<KmlFeature> mItems = new ArrayList<>();

    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Object styler, KmlDocument kmlDocument) {
        FolderOverlay folder = new FolderOverlay(map.getContext());
        folder.setName(mName);
        folder.setDescription(mDescription);
        for (KmlFeature item : mItems) {
            Overlay overlay = item.buildOverlay(map, defaultStyle, styler, kmlDocument);
            if (overlay != null) {
                folder.add(overlay);
            }
        }
        return folder;
    }
}

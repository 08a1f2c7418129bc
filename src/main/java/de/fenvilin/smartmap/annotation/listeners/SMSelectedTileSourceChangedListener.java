/*
 * Deprecated callbacks that pass a tile source layer name; for overlays, the add flag tells
 * whether the layer is added.
 */
package de.fenvilin.smartmap.annotation.listeners;

@Deprecated
public interface SMSelectedTileSourceChangedListener {
    void updateTileSourceLayer(String tileSourceLayer);
    void updateOverlayTileSourceLayer(String tileSourceLayer, boolean add);
}

/*
 * An annotation layer whose enabled state also switches a configured list of map overlay tile
 * layers on or off. The list comes from the config during construction. The SMMapLayerManager must
 * be supplied afterwards with setMapLayerManager, and each setEnabled call forwards the new state
 * to it for every listed overlay.
 */
package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;

import de.fenvilin.smartmap.annotation.layers.listeners.SMPoiEventListener;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.tiles.SMMapLayerManager;
import de.fenvilin.smartmap.view.SMMapView;

import java.net.MalformedURLException;
import java.util.List;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SMOverlayAssociatedAnnotationLayer extends SMPreparedAnnotationLayer implements SMPoiEventListener {
    private SMMapLayerManager mMapLayerManager;
    private List<String> mAssociatedOverlayLayers;

    public SMOverlayAssociatedAnnotationLayer(Context ctx, SMMapView mapView, InfoWindow sharedBubble) {
        super(ctx, mapView, sharedBubble);
    }

    public SMOverlayAssociatedAnnotationLayer(LayerConfig layerConfig, ClassDefaultConfig classDefaults, Context ctx, SMMapView mapView, InfoWindow sharedBubble) throws MalformedURLException, SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
        super(layerConfig, classDefaults, ctx, mapView, sharedBubble);
    }

    public void setMapLayerManager(SMMapLayerManager manager){
        mMapLayerManager = manager;
    }

    @Override
    public void updateAttributesFromConfig(LayerConfig layerConfig, ClassDefaultConfig classDefaults) throws MalformedURLException {
        super.updateAttributesFromConfig(layerConfig, classDefaults);
        // Runs inside the base constructor, so the list is already set before this class's
        // constructor body runs; it may be null.
        mAssociatedOverlayLayers = layerConfig.associatedOverlayLayers;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Without a list or a manager only the base state changes; enabling before
        // setMapLayerManager leaves the overlays as they were.
        if (mAssociatedOverlayLayers == null) {
            return;
        }
        for(String overlay: mAssociatedOverlayLayers) {
            if (mMapLayerManager != null) {
                mMapLayerManager.updateOverlayTileSource(overlay, enabled);
            }
        }
    }
}

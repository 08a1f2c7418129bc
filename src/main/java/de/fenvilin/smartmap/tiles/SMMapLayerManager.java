/*
 * Tracks the chosen base layer and the active overlay names, and sets the matching tile sources on
 * the map view. Sources come from the configured TMS table, keyed by layer name, underscore and
 * orientation label, so each change of layer or orientation needs a fresh lookup. Every update
 * resets the base source before re-adding overlays, because an overlay key can depend on the
 * current base layer.
 */
package de.fenvilin.smartmap.tiles;

import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.view.SMMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class to manage a multitude of layers, their
 * presence, order and orientation handling.
 * 
 */
public class SMMapLayerManager {
	private SMMapView mMapView;
	private String mCurrentTileSourceLayer;
	/**
	 * Overlay names in the order they were switched on, with no duplicates;
	 * getCurrentOverlayTileSources hands out this same list.
	 */
	private List<String> mCurrentOverlayTileSources = new ArrayList<String>();

	public SMMapLayerManager(SMMapView mapview) {
		mMapView = mapview;
	}

	public String getCurrentTileSource() {
		return mCurrentTileSourceLayer;
	}

	/**
	 * Reapplies the stored base layer and all stored overlays so that keys for the current
	 * orientation are looked up again.
	 */
	public void updateActiveTileSources() {
		updateBaseTileSourceLayer(mCurrentTileSourceLayer);
		updateOverlayTileSourceLayers(mCurrentOverlayTileSources, true);
	}

	public List<String> getCurrentOverlayTileSources() {
		return mCurrentOverlayTileSources;
	}

	/**
	 * A null name is ignored; otherwise the list is updated and only this one overlay is
	 * reapplied.
	 */
	public void updateOverlayTileSource(String tileLayerName, boolean overlayPresence) {
		if (tileLayerName != null) {
			// Update the active source-layer list
			if (overlayPresence) {
				if (!mCurrentOverlayTileSources.contains(tileLayerName)) {
					mCurrentOverlayTileSources.add(tileLayerName);
				}
			} else {
				mCurrentOverlayTileSources.remove(tileLayerName);
			}

			// Update the active overlay layers
			updateOverlayTileSourceLayers(Arrays.asList(tileLayerName), overlayPresence);
		}
	}

	/**
	 * Update a base tile source layer as a component corresponding to the layer selected plus the current orientation.
	 * 
	 * @param layerName
	 */
	public void updateSelectedBaseTileSourceLayer(String layerName) {
		mCurrentTileSourceLayer = layerName;
		updateBaseTileSourceLayer(mCurrentTileSourceLayer);
	}

	public void updateBaseTileSourceLayer(String layerName) {
		resetBaseTileSourceLayer(layerName);

		// Overlays are taken from the map view, not from the stored list, and all of them are
		// re-added as present.
		List<String> currentOverlayLayers = this.mMapView.getCurrentOverlayLayers();
		if (currentOverlayLayers != null && !currentOverlayLayers.isEmpty()) {
			for (String overlayLayerName : currentOverlayLayers) {
				resetOverlayLayer(overlayLayerName, true);
			}
		}
	}

	private void resetBaseTileSourceLayer(String layerName) {
		// Update current base layer
		mMapView.setCurrentLayer(layerName);
		// For example, layer base facing WESTWARDS looks up base_westwards; a missing key passes
		// null to setTileSource.
		SMTileSource tileSource = SMConfiguration.getTMSLayerTileSources().get(
				mMapView.getCurrentLayer() + "_" + mMapView.getCurrentOrientation().toString());
		mMapView.setTileSource(tileSource);
	}

	public void updateOverlayTileSourceLayers(List<String> overlayLayerNames, boolean overlayPresence) {
		String currentLayer = mMapView.getCurrentLayer();
		resetBaseTileSourceLayer(currentLayer);

		for (String overlayLayerName : overlayLayerNames) {
			resetOverlayLayer(overlayLayerName, overlayPresence);
		}
	}

	private void resetOverlayLayer(String tileLayerName, boolean overlayPresence) {
		HashMap<String, SMTileSource> tmsLayer = SMConfiguration.getTMSLayerTileSources();
		// Always remove the layer first before adding it again
		for (String key : tmsLayer.keySet()) {
			if (key.startsWith(tileLayerName + "_")) {
				SMTileSource tileSource = tmsLayer.get(key);
				mMapView.removeOverlayTileSource(tileSource);
			}
		}

		// Add currently active tile source
		String layer = tileLayerName + "_" + mMapView.getCurrentOrientation().toString();
		SMTileSource source = tmsLayer.get(layer);
		if (source == null) {
			// Fallback key appends the base layer, e.g. roads_westwards becomes
			// roads_westwards_base.
			layer += "_" + mMapView.getCurrentLayer();
			source = tmsLayer.get(layer);
		}

		if (overlayPresence) {
			mMapView.addOverlayTileSource(source);
		} else {
			mMapView.clearOverlayLayers();
		}
	}
}

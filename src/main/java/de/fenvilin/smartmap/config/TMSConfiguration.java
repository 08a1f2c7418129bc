/*
 * Binds the tile-map part of the configuration JSON through Gson, with SerializedName tying each
 * field to its JSON key. SMConfiguration reads these fields to build the tile sources and the
 * layer chooser.
 */
package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Configuration details for TMS data
 */
public class TMSConfiguration {
    @SerializedName("heightmap")
    public HeightMap heightmap;

    @SerializedName("useheightmap")
    public boolean useheightmap;

    @SerializedName("referenceHeight")
    public double referenceHeight;

    @SerializedName("mercBounds")
    public BoundingBox mercBounds;

    /**
     * Keyed by layer id; initLayers applies these only to overlay tile configs.
     */
    @SerializedName("bboxes")
    public Map<String, BoundingBox> boundingBoxes;

    /**
     * initLayers reads all four direction objects for every layer, so none may be missing.
     */
    @SerializedName("northwards")
    public OrientationLayer northwardsTMSLayers;

    @SerializedName("eastwards")
    public OrientationLayer eastwardsTMSLayers;

    @SerializedName("southwards")
    public OrientationLayer southwardsTMSLayers;

    @SerializedName("westwards")
    public OrientationLayer westwardsTMSLayers;

    @SerializedName("default-layer")
    public String defaultLayer;

    @SerializedName("baseLayers")
    public List<String> baseLayers;

    /**
     * Drives the top-level entries of SMConfiguration.getSelectableTMSLayers.
     */
    @SerializedName("baseLayersSelectable")
    public List<String> selectableBaseLayers;

    @SerializedName("overlayLayers")
    public List<String> overlayLayers;

    /**
     * A null value means all overlay layers are selectable.
     */
    @SerializedName("overlayLayersSelectable")
    public List<String> selectableOverlayLayers;

    @SerializedName("layerOptions")
    public LayerOptions layerOptions;

    @SerializedName("transparency")
    public Map<String, Boolean> transparency;

    @SerializedName("attributions")
    public Map<String, String> attributions;

    @SerializedName("names")
    public Map<String, Map<String, String>> names;

    /**
     * Checks only for null, so an empty list still counts as having overlays.
     */
    public boolean hasOverlayLayers() {
        return overlayLayers != null;
    }

    /**
     * Root tile position for one direction, plus the tile source configs listed per layer id.
     */
    public class OrientationLayer {
        @SerializedName("rootTileX")
        public int rootTileX;

        @SerializedName("rootTileY")
        public int rootTileY;

        @SerializedName("rootTileZoomLevel")
        public int rootTileZoomLevel;

        @SerializedName("layers")
        public Map<String, List<TileSourceConfig>> layers;
    }

    public class LayerOptions {
        @SerializedName("layers")
        Map<String, List<String>> layers;

        /**
         * Layer id to the option preselected for it; a layer without an entry preselects its first
         * option.
         */
        @SerializedName("onOption")
        Map<String, String> onOptions;

        @SerializedName("titles")
        Map<String, Map<String, String>> titles;
    }
}

/*
 * Gson target for the top-level configuration. It holds the language list, the annotation layers,
 * the tile source, the initial camera, the zoom limits and the tile bounds. Fields not present in
 * the JSON keep Java defaults: zero, or null for objects.
 */
package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO for JSON configuration
 */
public class Configuration {
    /**
     * The JSON key "supportedLang" differs from the field name, so the annotation is what links
     * them.
     */
    @SerializedName("supportedLang")
    public List<String> supportedLanguages;
    @SerializedName("annotations")
    public AnnotationConfig annotations;
    @SerializedName("configUpdateInterval")
    public int configUpdateInterval;
    @SerializedName("tms")
    public TMSConfiguration tmsConfiguration;
    @SerializedName("initialCenterLon")
    public double initialCenterLon;
    @SerializedName("initialCenterLat")
    public double initialCenterLat;
    @SerializedName("initialZoom")
    public int initialZoom;
    @SerializedName("minMapZoom")
    public int minMapZoom;
    @SerializedName("maxMapZoom")
    public int maxMapZoom;
    @SerializedName("initialOrientation")
    public String initialOrientation;
    @SerializedName("tile-bound-ne-lat")
    public double tileBoundNELat;
    @SerializedName("tile-bound-sw-lat")
    public double tileBoundSWLat;
    @SerializedName("tile-bound-ne-long")
    public double tileBoundNELong;
    @SerializedName("tile-bound-sw-long")
    public double tileBoundSWLong;
}

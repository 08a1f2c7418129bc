/*
 * Binds one tile source entry from the JSON; initLayers passes its zoom range, URL, file type and
 * identifier into each bounded tile source.
 */
package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration details for a tile source
 */
public class TileSourceConfig {
    @SerializedName("minZoom")
    public int minZoom;

    @SerializedName("maxZoom")
    public int maxZoom;

    @SerializedName("url")
    public String url;

    @SerializedName("filetype")
    public String filetype;

    @SerializedName("identifier")
    public String identifier;
}

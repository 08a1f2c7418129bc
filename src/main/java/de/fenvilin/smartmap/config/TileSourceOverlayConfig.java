package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration details for an overlay tile source
 */
public class TileSourceOverlayConfig extends TileSourceConfig {
    /**
     * Appended to the overlay's tile source key to pair it with a base layer.
     */
    @SerializedName("baseLayerId")
    public String baseLayerId;
}

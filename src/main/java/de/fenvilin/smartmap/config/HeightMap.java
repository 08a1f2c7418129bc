package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for JSON height map part of the SmART.Map configuration
 */
public class HeightMap {
    /**
     * Describes a height map file and its bounds.
     */
    @SerializedName("fileName")
    public String fileName;
    @SerializedName("mercBounds")
    public BoundingBox mercBounds;
    /**
     * Boxed, so an absent scale factor is null rather than 0.
     */
    @SerializedName("scaleFactor")
    public Double scaleFactor;
}

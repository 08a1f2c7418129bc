/*
 * Gson target for the class-wide defaults that layer settings fall back to. Each field carries its
 * JSON key; missing keys leave the Java initial value.
 */
package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for JSON class default part of the SmART.Map configuration
 */
public class ClassDefaultConfig {
    /**
     * When the key is absent, the explicit false initializers survive, because Gson runs the
     * implicit no-argument constructor.
     */
    @SerializedName("disallowDisclosureOnCallout")
    public boolean disallowDisclosureOnCallout = false;
    @SerializedName("clustered")
    public boolean clustered;
    @SerializedName("color")
    public String color;
    @SerializedName("layerIconURL")
    public String layerIconURL;
    @SerializedName("mapIconURL")
    public String mapIconURL;
    @SerializedName("useLayerIconOnMap")
    public boolean useLayerIconOnMap = false;
    @SerializedName("updateIntervalSeconds")
    public int updateIntervalSeconds;
    @SerializedName("locationBaseURL")
    public String locationBaseURL;
    @SerializedName("baseURL")
    public String baseURL;
    /**
     * With no annotation, Gson maps this by its field name "className".
     */
    public String className;
}

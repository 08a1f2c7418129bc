package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO for JSON annotation part of the SmART.Map configuration
 */
public class AnnotationConfig {
    @SerializedName("classDefaults")
    public ClassDefaultConfig classDefaults;
    @SerializedName("availableLayers")
    public List<LayerConfig> availableLayers;
}

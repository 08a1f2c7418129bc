/*
 * Gson target for one map layer, nesting child layers through sublayers. It inherits getValue from
 * AbstractConfiguration, which returns a layer value when it is non-empty and otherwise the class
 * default. getTitleFor picks a localized title with one fallback language.
 */
package de.fenvilin.smartmap.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * POJO for JSON object with the information about this layer
 */
public class LayerConfig extends AbstractConfiguration {
    @SerializedName("id")
    public String id;
    @SerializedName("language_specific_ids")
    public Map<String, String> languageSpecificIds;
    @SerializedName("title_de")
    public String titleDe;
    @SerializedName("title_en")
    public String titleEn;
    @SerializedName("title_tr")
    public String titleTr;
    @SerializedName("associatedOverlayLayers")
    public List<String> associatedOverlayLayers;
    @SerializedName("enabled")
    public boolean enabled;
    /**
     * "class" is a Java keyword, so the JSON key is mapped to className.
     */
    @SerializedName("class")
    public String className;
    /**
     * Same type, so layers nest to any depth the JSON gives.
     */
    @SerializedName("sublayers")
    public List<LayerConfig> sublayers;
    @SerializedName("clustered")
    public boolean clustered;
    @SerializedName("color")
    public String color;
    @SerializedName("attribution")
    public String attribution;
    @SerializedName("url")
    public String url;
    @SerializedName("layerIconURL")
    public String layerIconURL;
    @SerializedName("mapIconURL")
    public String mapIconURL;
    /**
     * The Boolean wrapper stays null when the key is missing, unlike the primitive booleans, which
     * become false.
     */
    @SerializedName("disallowDisclosureOnCallout")
    public Boolean disallowDisclosureOnCallout;
    @SerializedName("useLayerIconOnMap")
    public Boolean useLayerIconOnMap = false;
    @SerializedName("updateIntervalSeconds")
    public int updateIntervalSeconds;
    @SerializedName("locationBaseURL")
    public String locationBaseURL;
    @SerializedName("baseURL")
    public String baseURL;
    @SerializedName("lineColor")
    public String lineColor;
    /**
     * Kept as a String, so a numeric width must be parsed by whoever reads it.
     */
    @SerializedName("lineWidth")
    public String lineWidth;

    /**
     * Returns the title of the option in the given language, given fall back language
     *
     * @param languageCode the preferred language code
     * @param fallbackLang the language code used if no title exists for the preferred one
     * @return the title
     */
    public String getTitleFor(String languageCode, String fallbackLang) {
        String title;
        // Any code other than "de" or "tr", case-insensitive, selects the English title.
        // languageCode must not be null.
        if (languageCode.equalsIgnoreCase("de")) {
            title = titleDe;
        } else if (languageCode.equalsIgnoreCase("tr")) {
            title = titleTr;
        } else {
            title = titleEn;
        }

        // The fallback is read only when the first pick is null or empty. For "fr" with fallback
        // "de" and an empty titleEn, the result is titleDe.
        if (title == null || title.isEmpty()) {
            if (fallbackLang.equalsIgnoreCase("de")) {
                title = titleDe;
            } else if (fallbackLang.equalsIgnoreCase("tr")) {
                title = titleTr;
            } else {
                title = titleEn;
            }
        }

        // Can still be null or empty when the fallback title is missing too.
        return title;
    }
}

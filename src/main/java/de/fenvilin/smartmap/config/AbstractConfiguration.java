package de.fenvilin.smartmap.config;

/**
 * Base for configs that fall back to class defaults when a layer leaves a value unset.
 */
public abstract class AbstractConfiguration {

    /**
     * Gets either the layer config or the class default if there is no layer config.
     *
     * @param layerValue the layer value
     * @param classDefaultValue the class default value
     * @return layerValue if it is specified, classDefaultValue otherwise
     */
    public String getValue(String layerValue, String classDefaultValue) {
        String returnVal;
        // Null and empty both count as unset; a whitespace-only value is kept.
        if (layerValue == null || layerValue.equalsIgnoreCase("")) {
            returnVal = classDefaultValue;
        } else {
            returnVal = layerValue;
        }
        return returnVal;
    }
}

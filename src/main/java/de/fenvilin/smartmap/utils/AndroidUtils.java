package de.fenvilin.smartmap.utils;

import android.os.Bundle;

public class AndroidUtils {
    private AndroidUtils() {

    }

    /**
     * Retrieves a string from a bundle using a key. If the bundle is
     * null or the value is empty, the default String will be returned
     *
     * @param bundle       the Bundle, may be null
     * @param key          the key to search for
     * @param defaultValue a default return value
     * @return a value read from the bundle or the default value
     */
    public static String getString(Bundle bundle, String key, String defaultValue) {
        String value = defaultValue;
        if (bundle != null) {
            // A missing key, an empty string and the literal text "null" all fall back to
            // defaultValue, through ParsingUtils.isEmpty.
            value = bundle.getString(key);
            if (ParsingUtils.isEmpty(value)) {
                value = defaultValue;
            }
        }
        return value;
    }
}

package de.fenvilin.smartmap.utils;

public final class ParsingUtils {
    private ParsingUtils() {
    }

    /**
     * Checks if the passed in string is empty. Yes, it does more than
     * String.isEmpty().
     *
     * @param value the string
     * @return true, if it is null, "" or "null", false otherwise.
     *
     */
    public static boolean isEmpty(String value) {
        return (value == null || value.equals("") || value.equals("null"));
    }

    /**
     * Builds a string from several input strings
     *
     * @param values an array of string values
     * @return a string
     *
     */
    public static String buildString(String... values) {
        String string = "";

        // Joins the non-empty values with newlines, so ("a", null, "b") gives "a\nb". If no value
        // is usable, the result is "".
        for (String value : values) {
            if (!isEmpty(value)) {
                if (!isEmpty(string)) {
                    string += "\n";
                }
                string += value;
            }
        }
        return string;
    }

    public static String capitalizeFirstLetterOf(String value) {
        // Empty input, including "null", returns null rather than the input. Upper-casing uses the
        // default locale.
        return !isEmpty(value) ? value.substring(0, 1)
                .toUpperCase() + value.substring(1) : null;
    }
}

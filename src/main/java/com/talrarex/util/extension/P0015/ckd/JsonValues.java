/*
 * Reads JSONObject fields as trimmed strings, treating absent keys and JSON null as an empty
 * string so callers need no null checks.
 */
package com.talrarex.util.extension.P0015.ckd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bezpieczne odczyty wartości z JSONObject obsługujące klucze z null oraz brakujące pola.
 */
public final class JsonValues {

    private JsonValues() {
    }

    /**
     * Non-string values are converted by String.valueOf, so a number 12 yields "12", and " x "
     * yields "x".
     */
    public static String asString(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * The text null in any letter case also counts as absent, so "NULL" gives false.
     */
    public static boolean hasValue(JSONObject json, String key) {
        String value = asString(json, key);
        return !value.isEmpty() && !"null".equalsIgnoreCase(value);
    }

    /**
     * Throws JSONException instead of returning a default when the field is absent, null or blank
     * after trimming.
     */
    public static char firstChar(JSONObject json, String key) {
        String value = asString(json, key);
        if (value.isEmpty()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is empty.");
        }
        return value.charAt(0);
    }

}

package com.talrarex.database.virtualtables;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Small helpers for the hand-built JSON strings of virtual tables.
 */
public class JsonHelper {

    /**
     * A JSON member with a string value, e.g. {@code "name": "Price"}; a null value gives
     * {@code "name": null}.
     */
    public static String jsonPair(String name, String value) {
        // The null check comes before quote, so a null value becomes the JSON literal null, not a
        // string.
        return quote(name) + ": " + (value == null ? "null" : quote(value));
    }

    /**
     * The text as a JSON string literal, in double quotes with JSON escapes.
     */
    public static String quote(String text) {
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes, so they are added here. For example, a"b becomes "a\"b".
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + "\"";
    }
}

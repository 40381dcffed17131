package com.talrarex.util.workflowData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the content of XPDL packages.
 */
public class XpdlTools {

    /** The real path of the web application, set at startup. */
    public static String basePath;

    /**
     * Reads an extended attribute value of "key=value" lines. The key ends at the first '=';
     * keys and values are trimmed; lines without '=' or with an empty key are skipped, and a later
     * line overwrites an earlier one with the same key.
     *
     * @param lowerCaseKeys whether keys are stored in lower case
     * @return the pairs in the order of their lines; empty for a null value
     */
    public static Map<String, String> parseExtendedAttributeValueToMap(String value, boolean lowerCaseKeys) {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        if (value == null) {
            return pairs;
        }
        // Splits on \n or \r\n only; a lone \r stays inside a line.
        for (String line : value.split("\\r?\\n")) {
            int separator = line.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            if (!key.isEmpty()) {
                // The value may itself contain '=': "a = b=c" gives key "a" and value "b=c". "k="
                // gives "k" with an empty value.
                pairs.put(lowerCaseKeys ? key.toLowerCase() : key, line.substring(separator + 1).trim());
            }
        }
        return pairs;
    }
}

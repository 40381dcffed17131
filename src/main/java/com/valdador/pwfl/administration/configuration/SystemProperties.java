package com.valdador.pwfl.administration.configuration;

import com.talrarex.security.DesEncrypter;
import com.valdador.pwfl.util.FinderFactory;

/**
 * Typed access to the system parameters stored in the database. Each call reads the database, so a
 * changed parameter applies at once; a parameter with no stored value gives its default.
 */
public class SystemProperties {

    public static String getString(DefinedSystemParameter parameter) {
        return getString(parameter.getKey(), parameter.getDefaultValue());
    }

    public static String getString(String key, String defaultValue) {
        // One query per call, with no caching.
        SystemParameter parameter = FinderFactory.getSystemParameterFinder().getSystemParameter(key);
        // A stored null counts as unset, but an empty string is returned as it is.
        return parameter != null && parameter.getValue() != null ? parameter.getValue() : defaultValue;
    }

    public static Boolean getBoolean(DefinedSystemParameter parameter) {
        // Boolean.valueOf is true only for "true", in any case; trim lets stored spaces pass.
        return Boolean.valueOf(getString(parameter).trim());
    }

    public static Long getLong(DefinedSystemParameter parameter) {
        // Throws NumberFormatException when the stored value is not a whole number.
        return Long.valueOf(getString(parameter).trim());
    }

    /**
     * A password parameter, stored encrypted; null when none is set.
     */
    public static String getPassword(DefinedSystemParameter parameter) {
        return new DesEncrypter().decrypt(getString(parameter));
    }
}

package com.valdador.pwfl.translation.configElements;

/**
 * Translated texts of a configuration element; translations store the constant's name.
 */
public enum TranslatedFieldType {
    /**
     * Renaming a constant leaves the stored translations with the old name unmatched.
     */
    NAME,
    DESCRIPTION
}

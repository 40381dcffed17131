package com.valdador.pwfl.translation;

/**
 * Kinds of configuration elements whose texts administrators translate.
 */
public enum TranslatedConfigElementType {
    /** a saved search view */
    VIEW,
    /** a report */
    REPORT
}

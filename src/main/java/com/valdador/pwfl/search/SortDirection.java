package com.valdador.pwfl.search;

/**
 * Order of a sorted search result.
 */
public enum SortDirection {
    ASC,
    DESC
}

package com.talrarex.servlet.packages.filter;

/**
 * A filter the user set on one field of a list (e.g. of the processes of a package).
 */
public interface Filter {

    /** The field filtered. */
    String getField();
}

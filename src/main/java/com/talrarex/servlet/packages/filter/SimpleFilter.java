package com.talrarex.servlet.packages.filter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A filter on a field by one value (a text the field contains).
 */
@Getter
@AllArgsConstructor
public class SimpleFilter implements Filter {

    private final String field;
    /**
     * Both fields are final, so a changed filter is a new instance.
     */
    private final String value;
}

package com.talrarex.servlet.packages.filter;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A filter on a field by a list of values, any of which the field may hold.
 */
@Getter
@AllArgsConstructor
public class ListFilter implements Filter {

    private final String field;
    /**
     * The list given to the constructor is kept as it is, not copied.
     */
    private final List<String> values;
}

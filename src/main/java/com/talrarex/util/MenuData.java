package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An entry of the main menu: the page it opens, its label, its place (lower first) and its icon.
 */
@Getter
@AllArgsConstructor
public class MenuData {

    /**
     * The Lombok constructor takes the fields in declaration order, so reordering them changes its
     * parameters.
     */
    private final String id;
    private final String path;
    private final String name;
    private final int order;
    private final String icon;
}

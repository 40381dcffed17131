package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A field of a saved advanced search view (viewid): the field's name and shown name, the values
 * searched, whether it is shown (active "on") and in upper case, its sort order and position.
 */
@Getter
@Setter
public class AdvanceSearchVariableTable {

    private Long id;
    private Long viewid;
    private String name;
    private String viewname;
    private String value;
    private String value2;
    private String active;
    private String upperCase;
    private String sortType;
    private String position;
}

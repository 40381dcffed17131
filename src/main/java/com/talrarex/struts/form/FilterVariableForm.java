package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

/**
 * One column of a report in the filter form of its results: label, filter values, sorting,
 * place ("999" for a column out of order), visibility ("on"/"off"), the type its values are
 * compared as, and whether it is an aggregate ("true").
 */
@Getter
@Setter
public class FilterVariableForm {

    /**
     * Every field is the text as posted; positions and flags ("on", "true") are compared as
     * strings, not numbers or booleans.
     */
    private String name;
    private String viewName;
    private String value;
    private String value2;
    private String position;
    private String sortType;
    private String visible;
    private String type;
    private String aggr;
}

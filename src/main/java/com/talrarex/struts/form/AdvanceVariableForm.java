package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form for one field of the advanced process search: a built-in process or task field,
 * or a process variable, named by name. A field is shown in the results when active is "on",
 * searched by value (and by value2 as the upper bound of a range), compared in upper case when
 * upperCase is "on", and ordered by sortType ("ASC" or "DESC"); position is its column order.
 */
@Getter
@Setter
public class AdvanceVariableForm extends ActionForm {

    /**
     * ActionForm is serializable, so this id stays the same while forms are held in sessions.
     */
    private static final long serialVersionUID = 4172265310943581247L;

    private String name;
    private String viewname;
    private String value;
    private String value2;
    private String active;
    private String upperCase;
    private String sortType;
    /**
     * Text, not a number: AdvanceVariableListComp parses it and puts non-numeric positions last.
     */
    private String position;
}

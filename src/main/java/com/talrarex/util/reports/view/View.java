package com.talrarex.util.reports.view;

import com.talrarex.struts.form.ReportVariableForm;

import java.util.Map;

/**
 * The source of a report's rows: an SQL query or a saved search view, with its columns.
 */
public interface View {

    /**
     * The SQL of the view's rows.
     */
    String toSQL();

    /**
     * The type of the column (STRING, INTEGER, FLOAT, DATE, DATETIME, BOOLEAN...).
     */
    String type(String name);

    /**
     * Fills the empty array with one shown variable per column of the view; an array whose first
     * element has a name is left as it is.
     */
    void populate(ReportVariableForm[] reportVariableForms);

    /**
     * The number of the view's columns.
     */
    int size();

    /**
     * Saves the view for the report of the given name.
     *
     * @return the view's id
     */
    long save(String name);

    /**
     * The view's columns: name and label, in their order.
     */
    Map<String, String> variableViewNames();

    /**
     * The id of the saved view, -1 for one not saved yet.
     */
    long id();
}

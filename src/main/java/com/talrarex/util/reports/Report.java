package com.talrarex.util.reports;

import com.talrarex.struts.form.FilterVariableForm;

import java.util.List;

import org.apache.struts.action.DynaActionForm;

/**
 * A report: the SQL of its rows and of their count, the columns shown with their labels, the
 * filter the user set on them, and the texts and flags of its definition.
 */
public interface Report {

    /**
     * Where the rows of a report come from.
     */
    enum ReportType {
        /** a saved search view of processes and tasks */
        VIEW,
        /** an SQL query */
        SQL
    }

    /**
     * The SQL of the rows, sorted additionally on the column given by number (1 = first shown
     * column), descending for sortOrderType 1, ascending otherwise.
     */
    String query(int sortOrderType, String sortColumnName);

    /**
     * The SQL counting all rows of the report, as one row with a column "count".
     */
    String countQuery();

    /**
     * Names of the columns shown, in their order.
     */
    List<String> names();

    /**
     * The label of the column.
     */
    String variableViewName(String name);

    /** "true" when the user may filter the results. */
    String canFilterResult();

    /** "true" when the filter form is shown with the results. */
    String showFormOnResult();

    /**
     * The name of the report's definition.
     */
    String name();

    /**
     * The description of the report's definition.
     */
    String description();

    /**
     * Applies the filter (values, sorting, order and visibility of the columns) and returns it;
     * null applies the report's own.
     */
    FilterVariableForm[] filterVariables(FilterVariableForm[] filter);

    /**
     * Saves the report edited in the form.
     *
     * @return the id of the saved report, -1 when this report is not saved this way
     */
    long save(DynaActionForm form);

    /**
     * Fills the editor's form with the report's definition.
     */
    void fulfill(DynaActionForm form);

    /**
     * Whether the rows come from a saved search view or from an SQL query.
     */
    ReportType getType();
}

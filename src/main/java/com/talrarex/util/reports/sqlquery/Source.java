package com.talrarex.util.reports.sqlquery;

/**
 * Something a query selects from: a table, an SQL text or another query.
 */
public interface Source {

    /**
     * The source as it goes after FROM.
     */
    String show();

    /**
     * The query of the detail rows to show under the groups of this source, or null when there
     * are none.
     */
    Source getDetail();
}

package com.talrarex.util.reports.util;

/**
 * The page of a report's results a request asks for: its size and position, the export asked
 * for, and the column the user sorted on.
 */
public interface PageProperties {

    /** The export format asked for, or null for a page on screen. */
    String exportType();

    /** The index of the first row of the page. */
    int offset();

    /**
     * The number of the page asked for; offset gives its first row.
     */
    int pageNo();

    /** The number of rows on a page, 0 for all of them. */
    int pageSize();

    /** 1 for descending, another number for ascending, -1 when the user did not sort. */
    int addOrderType();

    /** The number of the column the user sorted on, -1 when none. */
    int addOrderColNr();

    /** Where the request comes from (its "source" parameter). */
    String sourceType();
}

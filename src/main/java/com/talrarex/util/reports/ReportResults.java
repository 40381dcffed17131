package com.talrarex.util.reports;

import com.talrarex.util.ReportResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a report's rows together with the number of all rows of the report.
 */
public class ReportResults {

    private final ArrayList<ReportResult> results;

    private final int records;

    /**
     * The list is kept as given, not copied, and result() returns that same list.
     */
    public ReportResults(ArrayList<ReportResult> results, int records) {
        this.results = results;
        this.records = records;
    }

    public List<ReportResult> result() {
        return results;
    }

    /**
     * The number of all rows of the report, not only of this page.
     */
    public int records() {
        return records;
    }
}

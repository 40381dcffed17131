package com.valdador.pwfl.report.search;

/**
 * Runs the users' reports.
 */
public interface ReportExecutorService {

    /**
     * Runs the report for the current user: the labels of its columns and all its rows, as shown.
     */
    ReportResults executeReport(Long reportId);
}

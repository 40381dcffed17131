/*
 * Declares the report DAO and adds a lookup of report rows by their viewId.
 */
package com.valdador.pwfl.report;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ReportDao extends EditableDao<ReportsTable, Long> {
    List<ReportsTable> getReportsByViewId(Long viewId);
}

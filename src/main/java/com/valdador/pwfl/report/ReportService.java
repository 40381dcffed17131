package com.valdador.pwfl.report;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

/**
 * The users' reports.
 */
public interface ReportService {

    /**
     * The report of the given id (as text), or null when there is none.
     */
    ReportsTableWrapper getReport(String id);

    /**
     * The report's name or description in the locale of the current request: its translation,
     * or else the report's own text.
     */
    String getReportTranslation(Long entityId, TranslatedFieldType fieldType);
}

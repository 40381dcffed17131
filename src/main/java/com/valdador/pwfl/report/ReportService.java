package com.valdador.pwfl.report;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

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

    /**
     * Reports of the user of the given type: "private" (own) or "public" (shared with the user).
     */
    List<ReportsTableWrapper> getReports(String username, String type);

    /**
     * The variables (columns) of the report.
     */
    List<ReportVariableTableWrapper> getVariablesInReport(Long id);

    /**
     * Adds a translation of the report's name or description; returns its id.
     */
    Long addReportTranslation(Long reportId, ReportTranslationWrapper reportTranslation);

    /**
     * The report's name or description in the given locale, or else the report's own text.
     */
    String getReportTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);
}

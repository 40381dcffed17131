/*
 * Declares translation queries for reports: all translations for one locale, optionally fetching
 * named associations, and a check for an existing translation with the same keys.
 */
package com.valdador.pwfl.report;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.ReportTranslation;

import java.util.List;
import java.util.Locale;

public interface ReportTranslationDao extends EditableDao<ReportTranslation, Long> {
    List<ReportTranslation> findByLocale(Locale locale, String... joins);
    boolean translationExists(ReportTranslation reportTranslation);
}

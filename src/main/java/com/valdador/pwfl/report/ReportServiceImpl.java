/*
 * Serves report data and report translations as wrapper objects. Reports are read in three ways:
 * through a new DBManagement helper per call, through an HQL query run inside TransactionWrapper,
 * or through ReportDao. The private from mappers convert the rows. Translations are added, updated
 * and deleted through ReportTranslationDao, and validateTranslation rejects incomplete or
 * duplicate entries before a save. Translated text is read through ConfigElementTranslationsCache,
 * given a supplier that queries for the translation or, when none exists, for the report's own
 * name or description.
 */
package com.valdador.pwfl.report;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.ReportTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides access to basic functions for Reports.
 *
 */
@Service
@Provides(ReportService.class)
public class ReportServiceImpl implements ReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);

    @Autowired
    private ReportDao dao;
    @Autowired
    private ReportTranslationDao translationDao;
    @Autowired
    private QueryExecutor queryExecutor;
    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * Filtering by user name and report type happens inside DBManagement. Each returned row is
     * mapped to a wrapper in order.
     */
    public List<ReportsTableWrapper> getReports(String username, String type) {
        DBManagement dbManagement = new DBManagement();
        List<ReportsTable> reports = dbManagement.GetAllReportsForUserWithType(username, type);

        return reports.stream().map(this::from).collect(Collectors.toList());
    }

    /**
     * Runs an HQL select of every ReportsTable row in a session from TransactionWrapper. Mapping
     * to wrappers happens inside the lambda, while that session is still open.
     */
    public List<ReportsTableWrapper> getAll() {
        return TransactionWrapper.get()
                .doInHibernateTransaction(session -> {
                    log.trace("************************* getAll() ********************");
                    Query query = session.createQuery("select z from ReportsTable as z");
                    log.debug("Query:" + query.getQueryString());

                    List<ReportsTable> records = query.list();
                    return records.stream().map(this::from).collect(Collectors.toList());
                });
    }

    /**
     * The "translatedEntity" argument makes findByLocale fetch each translation's report with a
     * join in the same query.
     */
    @Transactional
    public List<ReportTranslationWrapper> getReportTranslationsForLocale(Locale locale) {
        return translationDao.findByLocale(locale, "translatedEntity")
                .stream()
                .map(ReportTranslation::to)
                .collect(Collectors.toList());
    }

    /**
     * Loads every translation stored for the locale and deletes them one by one within a single
     * transaction.
     */
    @Transactional
    public void deleteReportTranslationsForLocale(Locale locale) {
        translationDao.findByLocale(locale).forEach(translation -> translationDao.delete(translation));
    }

    /**
     * Returns the id produced by translationDao.save. The wrapper passed in is changed: if it had
     * no translated report id, the id of the report found by reportId is set on it.
     */
    @Transactional
    public Long addReportTranslation(Long reportId, ReportTranslationWrapper reportTranslation) {
        CustomService<ReportsTable, Long> reportService = ServiceFactory.getCustomService(ReportsTable.class, Long.class);
        ReportsTable report = null;
        // The report is looked up by reportId when no translated id is given, else by the translated
        // id; a missing report stops the call before anything is saved.
        if (reportTranslation.getTranslatedReportId() == null) {
            report = reportService.get(reportId);
            if (report == null) {
                throw new ServiceException(MessageHelper.getMessage("Raport_nie_istnieje", new Object[]{reportId}));
            }
            reportTranslation.setTranslatedReportId(report.getId());
        } else {
            report = reportService.get(reportTranslation.getTranslatedReportId());
        }
        ReportTranslation reportTranslationToAdd = ReportTranslation.builder()
                .locale(reportTranslation.getLocale())
                .value(reportTranslation.getValue())
                .translatedFieldType(reportTranslation.getTranslatedFieldType())
                .build();
        // Only the else branch can reach here with a null report. Leaving the entity unset makes
        // validateTranslation throw the required-field error, so nothing is saved.
        if (report != null) {
            reportTranslationToAdd.setTranslatedEntity(report);
        }
        // Validation runs after the entity is attached, because it checks both the entity and the
        // field type. It also queries for an existing translation with the same locale, report and
        // field type.
        validateTranslation(reportTranslationToAdd);
        return translationDao.save(reportTranslationToAdd);
    }

    /**
     * Changes only the stored value; locale, field type and report stay as they were. An unknown
     * id throws ServiceException with the missing-translation message.
     */
    @Transactional
    public void updateReportTranslation(Long id, String newValue) {
        ReportTranslation reportTranslation = translationDao.get(id);
        if (reportTranslation == null) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_raportu_nie_istnieje", new Object[]{id}));
        }
        reportTranslation.setValue(newValue);
        translationDao.update(reportTranslation);
    }

    /**
     * An unknown id throws the same missing-translation ServiceException as the update, and
     * nothing is deleted.
     */
    @Transactional
    public void deleteReportTranslation(Long id) {
        ReportTranslation reportTranslation = translationDao.get(id);
        if (reportTranslation == null) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_raportu_nie_istnieje", new Object[]{id}));
        }
        translationDao.delete(reportTranslation);
    }

    /**
     * Uses the locale bound to the current thread by LocaleContextHolder.
     */
    @Override
    @Transactional
    public String getReportTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getReportTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    /**
     * The cache key is made of the locale, the REPORT element type, the entity id and the field
     * type. The supplier passed in reads the value from the database through
     * getReportTranslationFromBase.
     */
    @Transactional
    public String getReportTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.REPORT,
                entityId,
                fieldType,
                () -> getReportTranslationFromBase(entityId, fieldType, locale));
    }

    /**
     * Maps each report returned by the DAO's viewId criteria query to a wrapper.
     */
    @Transactional
    public List<ReportsTableWrapper> getReportsBasedOnView(Long viewId) {
        return dao.getReportsByViewId(viewId).stream()
                .map(this::from)
                .collect(Collectors.toList());
    }

    /**
     * DBManagement takes the id as a String. If it returns null, from returns null too, so callers
     * receive null rather than an exception.
     */
    @Override
    @Transactional
    public ReportsTableWrapper getReport(String id) {
        DBManagement dbManagement = new DBManagement();
        ReportsTable reportsTable = dbManagement.getReport(id);
        return from(reportsTable);
    }

    /**
     * The id reaches DBManagement as its decimal string, so 15 becomes "15". A null result from
     * DBManagement is replaced by an empty list before mapping.
     */
    @Transactional
    public List<ReportVariableTableWrapper> getVariablesInReport(Long id) {
        DBManagement dbManagement = new DBManagement();
        List<ReportVariableTable> variables = dbManagement.GetAllVariableInReport(String.valueOf(id));
        return Optional.ofNullable(variables).orElse(new ArrayList<>()).stream()
                .map(this::from)
                .collect(Collectors.toList());
    }

    /**
     * Builds one HQL query in which a correlated subquery picks the translation for report p.
     * COALESCE falls back to the report's own column when the subquery yields null, so NAME with
     * no matching translation returns p.reportName.
     */
    private String getReportTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        String hqlQueryTranslation =
                "SELECT pt.value FROM ReportTranslation pt " +
                        "WHERE pt.translatedEntity = p " +
                        "AND pt.locale=:locale " +
                        "AND pt.translatedFieldType=:fieldType";

        String hqlQuery =
                "SELECT COALESCE((" + hqlQueryTranslation + "), " + getReportColumnNameForFieldType(fieldType) + ") " +
                        "FROM ReportsTable p " +
                        "WHERE p.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Only the language part of the locale is bound. For example,
        // Locale.forLanguageTag("pl-PL") binds "pl".
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());

        // Takes the first result; a null value becomes an empty string.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Chooses the fallback column: NAME maps to p.reportName and DESCRIPTION to p.reportDescr. Any
     * other field type throws ServiceException while the query string is still being built, before
     * any query is created.
     */
    private String getReportColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "p.reportName";
            case DESCRIPTION:
                return "p.reportDescr";
            default:
                throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for ReportsTable entity");
        }
    }

    /**
     * First rejects a translation with no report or no field type. Then it rejects one that
     * already exists for the same locale, report and field type, putting the report id in the
     * message.
     */
    private void validateTranslation(ReportTranslation reportTranslation) {
        if (reportTranslation.getTranslatedEntity() == null || reportTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (translationDao.translationExists(reportTranslation)) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_dla_raportu_juz_istnieje", new Object[]{
                    reportTranslation.getTranslatedEntity().getId()}));
        }
    }

    /**
     * Mapper that tolerates null and copies report fields into the wrapper. reportName and
     * reportDescr become name and description.
     */
    private ReportsTableWrapper from(ReportsTable reportsTable) {
        if (reportsTable == null) {
            return null;
        }
        return ReportsTableWrapper.builder()
                .id(reportsTable.getId())
                .viewId(reportsTable.getViewId())
                .name(reportsTable.getReportName())
                .description(reportsTable.getReportDescr())
                .userName(reportsTable.getUserName())
                .reportType(reportsTable.getReportType())
                .reportDefinitionPath(reportsTable.getReportDefinitionPath())
                .build();
    }

    /**
     * Copies every variable column into the wrapper field of the same name.
     */
    private ReportVariableTableWrapper from(ReportVariableTable reportVariableTable) {
        return ReportVariableTableWrapper.builder()
                .id(reportVariableTable.getId())
                .reportid(reportVariableTable.getReportid())
                .name(reportVariableTable.getName())
                .viewname(reportVariableTable.getViewname())
                .sortType(reportVariableTable.getSortType())
                .position(reportVariableTable.getPosition())
                .active(reportVariableTable.getActive())
                .grouped(reportVariableTable.getGrouped())
                .sum(reportVariableTable.getSum())
                .avg(reportVariableTable.getAvg())
                .min(reportVariableTable.getMin())
                .max(reportVariableTable.getMax())
                .count(reportVariableTable.getCount())
                .build();
    }
}

package com.valdador.pwfl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.ReportTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.ViewService;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Reports on an SQL view and on a saved search view, saved with their variables, listed, fetched and
 * translated per locale. Listing through DBManagement and ReportServiceImpl waits for DBManagement.
 */
class ReportDefinitionsTest {

    @Test
    void savesReportsOnViewsWithVariablesAndTranslations() throws Exception {
        TestContext.start();
        ReportDao reports = SpringContext.getBean(ReportDao.class);
        ReportTranslationDao translations = SpringContext.getBean(ReportTranslationDao.class);
        ViewService views = SpringContext.getBean(ViewService.class);
        TransactionWrapper tx = TransactionWrapper.get();
        String owner = "owner-" + UUID.randomUUID();

        UserSearchViewTable sqlView = new UserSearchViewTable("_aux_view_Sales", "", ViewAccessLevel.PRIVATE, "SQLQuery",
                "_aux_" + owner, "SELECT 'it' AS dept, 100 AS amount");
        UserSearchViewTable searchView = new UserSearchViewTable("Open orders", "Orders not closed",
                ViewAccessLevel.PRIVATE, "ProcessSearch", owner, null);
        ReportsTable sqlReport = new ReportsTable(null, "Sales", "Sales by department", "private", owner, "false", "true");
        ReportsTable viewReport = new ReportsTable(null, "Orders", "", "private", owner, "false", "true");
        try {
            tx.doInHibernateTransaction(session -> {
                session.save(sqlView);
                session.save(searchView);
                sqlReport.setViewId(sqlView.getId());
                sqlReport.setReportType(ReportsTable.REPORT_TYPE_SQL);
                viewReport.setViewId(searchView.getId());
                viewReport.setReportType(ReportsTable.REPORT_TYPE_VIEW);
                reports.save(sqlReport);
                reports.save(viewReport);
                String reportId = sqlReport.getId().toString();
                session.save(new ReportVariableTable(
                        new ReportVariableForm("dept", "Department", "on", "on", null, null, null, null, null), reportId));
                session.save(new ReportVariableTable(
                        new ReportVariableForm("amount", "Amount", "on", null, "on", null, null, null, null), reportId));
                translations.save(translation(sqlReport, "pl", "Sprzeda\u017c", TranslatedFieldType.NAME));
                translations.save(translation(sqlReport, "en", "Sales EN", TranslatedFieldType.NAME));
            });

            tx.doInHibernateTransaction(session -> {
                List<ReportsTable> owned = reports.findByCriteria(
                        DetachedCriteria.forClass(ReportsTable.class).add(Restrictions.eq("userName", owner)));
                assertEquals(2, owned.size());
                List<ReportsTable> onSqlView = reports.getReportsByViewId(sqlView.getId());
                assertEquals(1, onSqlView.size());
                assertEquals(sqlReport.getId(), onSqlView.get(0).getId());

                ReportsTable fetched = reports.get(viewReport.getId());
                assertEquals("Orders", fetched.getReportName());
                assertEquals("view", fetched.getReportType());
                assertEquals(searchView.getId(), fetched.getViewId());

                // the variables come back as the editor's forms, in the order they were saved
                @SuppressWarnings("unchecked")
                List<ReportVariableTable> variables = session
                        .createQuery("from ReportVariableTable where reportid = :reportid order by id")
                        .setString("reportid", sqlReport.getId().toString()).list();
                ReportVariableForm amount = new ReportVariableForm(variables.get(1));
                assertEquals("Amount", amount.getViewname());
                assertEquals("on", amount.getSum());
                assertEquals("on", new ReportVariableForm(variables.get(0)).getGrouped());

                // a second Polish name of the report is a duplicate, a Polish description is not
                assertTrue(translations.translationExists(translation(sqlReport, "pl", "x", TranslatedFieldType.NAME)));
                assertFalse(translations.translationExists(translation(sqlReport, "pl", "x", TranslatedFieldType.DESCRIPTION)));
            });

            // translations of one locale, with the report read outside the session
            List<ReportTranslationWrapper> polish = tx.doInHibernateTransaction(
                    session -> {
                        return translations.findByLocale(new Locale("pl"), ReportTranslation.JOIN_TRANSLATED_ENTITY);
                    }).stream()
                    .map(ReportTranslation::to)
                    .filter(t -> sqlReport.getId().equals(t.getTranslatedReportId()))
                    .collect(Collectors.toList());
            assertEquals(1, polish.size());
            assertEquals("Sprzeda\u017c", polish.get(0).getValue());
            assertEquals("Sales", polish.get(0).getTranslatedReportName());

            assertEquals("ProcessSearch", views.getUserSearchView(searchView.getId().toString()).getSource());
            LocaleContextHolder.setLocale(new Locale("pl"));
            assertEquals("Orders not closed", views.getViewTranslation(searchView.getId(), TranslatedFieldType.DESCRIPTION));
        } finally {
            LocaleContextHolder.resetLocaleContext();
            tx.doInHibernateTransaction(session -> {
                // translations go with their report
                session.createQuery("delete from ReportVariableTable where reportid = :reportid")
                        .setString("reportid", String.valueOf(sqlReport.getId())).executeUpdate();
                session.createQuery("delete from ReportsTable where userName = :owner").setString("owner", owner).executeUpdate();
                session.createQuery("delete from UserSearchViewTable where userName in (:owners)")
                        .setParameterList("owners", new String[]{owner, "_aux_" + owner}).executeUpdate();
            });
        }
    }

    private static ReportTranslation translation(ReportsTable report, String locale, String value, TranslatedFieldType field) {
        return ReportTranslation.builder().translatedEntity(report).locale(locale).value(value).translatedFieldType(field).build();
    }
}

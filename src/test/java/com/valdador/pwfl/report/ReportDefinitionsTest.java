/*
 * Creates two reports for a random owner, one on raw SQL and one on a saved search view, through
 * DBManagement. It then edits both reports with ReportSaver using a hand-built editor form. After
 * that it checks what ReportService returns for listing, fetching, variables and translations.
 * deleteReportsOf removes everything the owner created, and the test calls it in a finally block;
 * report builds ReportsTable rows and is public static for reuse. The editor form mirrors the
 * report editor's form bean, and the form's values drive what ReportSaver changes.
 */
package com.valdador.pwfl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.reports.ReportSaver;
import com.talrarex.util.reports.view._SQLView;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.jupiter.api.Test;

/**
 * Reports on raw SQL and on a saved search view, created, edited in the report editor (ReportSaver)
 * with their variables, listed for their owner, fetched and translated per locale (ReportService).
 */
public class ReportDefinitionsTest {

    @Test
    void savesReportsOnSqlAndOnViewsWithVariablesAndTranslations() throws Exception {
        TestEngine.start();
        ReportService service = SpringContext.getBean(ReportService.class);
        DBManagement dbm = new DBManagement();
        // A random owner isolates this test's reports and views, and cleanup deletes them all by
        // owner.
        String owner = "owner-" + UUID.randomUUID();
        try {
            // a report on raw SQL: its query lives in an auxiliary view of the owner
            long sqlViewId = new _SQLView("SELECT 'x' AS old", owner, -1L).save("Sales");
            // The report is first named "Sales draft", and the editor later renames it.
            long sqlId = dbm.addReport(report("Sales draft", sqlViewId, ReportsTable.REPORT_TYPE_SQL, owner));
            // a report on a saved search view, with one variable
            long searchViewId = dbm.addUserSearchView(new UserSearchViewTable("Open orders", "", ViewAccessLevel.PRIVATE,
                    "ProcessSearch", owner, null));
            long viewId = dbm.addReport(report("Orders", searchViewId, ReportsTable.REPORT_TYPE_VIEW, owner));
            // The variable is tied to the report by its id as a string.
            dbm.addReportVariable(new ReportVariableTable(
                    new ReportVariableForm("procname", "Process", "on", null, null, null, null, null, null), String.valueOf(viewId)));

            // the editor gives the SQL report its query: the view changes and the columns become its variables
            DynaActionForm form = editor(sqlId, "Sales", ReportsTable.REPORT_TYPE_SQL);
            form.set("sqlQuery", "SELECT 'it' AS dept, 100 AS amount");
            // Saving an SQL report stores the new query in its view and turns the query's columns
            // into variables.
            new ReportSaver(form).save();
            assertEquals("SELECT 'it' AS dept, 100 AS amount", dbm.getUserSearchView(String.valueOf(sqlViewId)).getValues());
            // the editor relabels the view report's variable
            form = editor(viewId, "Orders", ReportsTable.REPORT_TYPE_VIEW);
            form.set("variable", new ReportVariableForm[]{
                    new ReportVariableForm("procname", "Name of process", "on", "on", null, null, null, null, null)});
            // The variable array replaces the report's variables, so procname keeps its name and
            // gets the new label.
            new ReportSaver(form).save();

            // Sorting makes the joined names independent of the listing order; with the rename
            // above they are "Orders Sales".
            assertEquals("Orders Sales", service.getReports(owner, "private").stream().map(ReportsTableWrapper::getName)
                    .sorted().collect(Collectors.joining(" ")));
            ReportsTableWrapper fetched = service.getReport(String.valueOf(sqlId));
            assertEquals("sql " + sqlViewId, fetched.getReportType() + " " + fetched.getViewId());
            // The SQL columns dept and amount become variables whose label equals their name.
            assertEquals("dept/dept amount/amount", variables(service.getVariablesInReport(sqlId)));
            assertEquals("procname/Name of process", variables(service.getVariablesInReport(viewId)));

            service.addReportTranslation(sqlId, ReportTranslationWrapper.builder().locale("pl").value("Sprzeda\u017c")
                    .translatedFieldType(TranslatedFieldType.NAME).build());
            // Locale pl_PL finds the translation stored under "pl".
            assertEquals("Sprzeda\u017c", service.getReportTranslation(sqlId, TranslatedFieldType.NAME, new Locale("pl", "PL")));
            // no English name: the report's own
            assertEquals("Sales", service.getReportTranslation(sqlId, TranslatedFieldType.NAME, Locale.ENGLISH));
        } finally {
            deleteReportsOf(owner);
        }
    }

    /**
     * Removes the owner's reports with their variables, shares and translations, and the owner's views.
     */
    public static void deleteReportsOf(String owner) {
        // Variables and protections go first, because they refer to reports that are deleted after
        // them.
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            // translations go with their report
            for (String table : new String[]{"pm_report_variable", "pm_reports_protection"}) {
                // These tables store the report id as text, so the owner's numeric report ids are
                // cast before they are compared.
                session.createSQLQuery("delete from " + table + " where reportid in (select cast(id as varchar)"
                        + " from pm_reports where username = :owner)").setString("owner", owner).executeUpdate();
            }
            session.createQuery("delete from ReportsTable where userName = :owner").setString("owner", owner).executeUpdate();
            // The SQL report's auxiliary view belongs to "_aux_" followed by the owner, so both
            // names are deleted.
            session.createQuery("delete from UserSearchViewTable where userName in (:owners)")
                    .setParameterList("owners", new String[]{owner, "_aux_" + owner}).executeUpdate();
        });
    }

    /**
     * Builds a private report row for the owner with its view and report type set; the id is left
     * null for the database to assign.
     */
    public static ReportsTable report(String name, long viewId, String type, String owner) {
        ReportsTable report = new ReportsTable(null, name, "", "private", owner, "false", "true");
        report.setViewId(viewId);
        report.setReportType(type);
        return report;
    }

    /**
     * The report editor's form, as its form bean declares it.
     */
    private static DynaActionForm editor(long reportId, String name, String type) throws Exception {
        // The form class is built from a FormBeanConfig instead of struts-config, with the same
        // property names and types.
        FormBeanConfig config = new FormBeanConfig();
        config.setName("reportEditor");
        config.setType(DynaActionForm.class.getName());
        for (String property : new String[]{"reportId", "reportName", "reportDescr", "showFormOnResult",
                "canFilterResult", "reportType", "sqlQuery"}) {
            config.addFormPropertyConfig(new FormPropertyConfig(property, "java.lang.String", null));
        }
        config.addFormPropertyConfig(new FormPropertyConfig("variable", ReportVariableForm.class.getName() + "[]", null));
        DynaActionForm form = (DynaActionForm) config.getDynaActionFormClass().newInstance();
        form.set("reportId", String.valueOf(reportId));
        form.set("reportName", name);
        form.set("reportDescr", "");
        // canFilterResult is "on", while showFormOnResult and sqlQuery stay unset unless a test
        // sets them.
        form.set("canFilterResult", "on");
        form.set("reportType", type);
        return form;
    }

    /**
     * Joins each variable as name/viewname, separated by spaces, to compare the variables as one
     * string.
     */
    private static String variables(List<ReportVariableTableWrapper> variables) {
        return variables.stream().map(v -> v.getName() + "/" + v.getViewname()).collect(Collectors.joining(" "));
    }
}

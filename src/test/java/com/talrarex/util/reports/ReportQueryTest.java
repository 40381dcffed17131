/*
 * Tests a report saved over an inline five-row SQL view in three ways, each cleaning up by owner
 * or resetting state in finally. The first test filters, sorts and pages the report through
 * ReportExecutor, runs the same report through ReportExecutorService as its owner, and checks that
 * protection rows grant access to a listed user but not to others. The second builds a new report
 * from the view under Polish and English locales and checks the localized names. The third builds
 * a two-level SQLQuery with a grouped department and a salary sum, then checks the detail rows,
 * the group row and the count.
 */
package com.talrarex.util.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.reports.sqlquery.SQLQuery;
import com.talrarex.util.reports.view.ViewQuery;
import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.ReportResult;
import com.talrarex.util.reports.util.DefaultVariables;
import com.talrarex.util.reports.view.ViewFactory;
import com.talrarex.util.reports.view._SQLView;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.report.ReportDefinitionsTest;
import com.valdador.pwfl.report.search.ReportExecutorService;
import com.valdador.pwfl.report.search.ReportResultValue;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A saved report on an SQL view run through ReportFactory, _DynaReport and ReportExecutor (filtered,
 * sorted, paged) and through ReportExecutorService, with ReportPermissions; and the grouping of its
 * query (SQLQuery), built as _DynaReport builds it.
 */
class ReportQueryTest {

    /**
     * The five rows are picked so the filters split them: dept it holds anna 100, bob 300 and dora
     * 250, hr holds carl 200 and sales holds ed 50.
     */
    private static final String VIEW_SQL = "SELECT * FROM (VALUES ('anna', 'it', 100), ('bob', 'it', 300), "
            + "('carl', 'hr', 200), ('dora', 'it', 250), ('ed', 'sales', 50)) AS staff (name, dept, salary)";

    @Test
    void runsSavedReportFilteredSortedAndPagedForTheOwnerAndThoseItIsSharedWith() throws Exception {
        TestEngine.start();
        // A random owner keeps each run's reports apart, so deleteReportsOf(owner) in finally
        // removes only this test's reports; the other two users derive from it to stay unique too.
        String owner = "owner-" + UUID.randomUUID(), friend = "friend-" + owner, stranger = "stranger-" + owner;
        DBManagement dbm = new DBManagement();
        try {
            long viewId = new _SQLView(VIEW_SQL, owner, -1L).save("Staff");
            String id = String.valueOf(dbm.addReport(
                    ReportDefinitionsTest.report("Staff", viewId, ReportsTable.REPORT_TYPE_SQL, owner)));
            // Each view column becomes a report variable with a display name, and these display
            // names come back below as the service's column headers.
            for (String[] column : new String[][]{{"name", "Name"}, {"dept", "Department"}, {"salary", "Salary"}}) {
                dbm.addReportVariable(new ReportVariableTable(
                        new ReportVariableForm(column[0], column[1], "on", null, null, null, null, null, null), id));
            }

            // department "it" (a pattern, exact search being off), salary from 150
            Report report = new ReportFactory().make(id, owner);
            // Passing null reads the current filter forms, indexed in the order the variables were
            // added (0 name, 1 dept, 2 salary); passing the edited array back applies them.
            FilterVariableForm[] filter = report.filterVariables(null);
            filter[1].setValue("IT");
            filter[2].setValue("150");
            report.filterVariables(filter);
            // sorted on the third column descending, second page of one row: bob 300, then dora 250
            ReportResults page = new ReportExecutor(report).execute(1, "3", 1, 1);
            // records() is the count of all matching rows (bob and dora; anna's 100 is below 150),
            // not the one-row page size.
            assertEquals(2, page.records());
            assertEquals(Arrays.asList("dora", "it", "250"), page.result().get(0).getVariables().stream()
                    .map(ReportResult.AdvanceVariable::getDisplayValue).collect(Collectors.toList()));

            // The service runs under the active user context, so the owner is activated here and
            // deactivated in finally, keeping it from reaching other tests.
            UserContext.activate(UserInfo.anonymous(owner));
            com.valdador.pwfl.report.search.ReportResults all = SpringContext.getBean(ReportExecutorService.class)
                    .executeReport(Long.valueOf(id));
            assertEquals(Arrays.asList("Name", "Department", "Salary"), all.getColumns());
            // The total is all five view rows, so the filter set on the Report object above does
            // not reach this run.
            assertEquals(5, all.getRows().getTotal());
            // Index 2 is the third row in the view's VALUES order, carl in hr with 200.
            assertEquals("carl hr 200", all.getRows().getData().get(2).getValues().stream()
                    .map(ReportResultValue::getValue).collect(Collectors.joining(" ")));

            // The owner needs no protection row, the friend is allowed through this one, and the
            // stranger has none.
            dbm.addReportProtection(new ReportsProtectionTable(id, friend, "false"));
            assertTrue(ReportPermissions.reportPermissions(owner, id));
            assertTrue(ReportPermissions.reportPermissions(friend, id));
            assertFalse(ReportPermissions.reportPermissions(stranger, id));
        } finally {
            UserContext.deactivate();
            ReportDefinitionsTest.deleteReportsOf(owner);
        }
    }

    @Test
    void newReportFromAViewTakesItsColumnsAndNamesThemInEachUsersLanguage() throws Exception {
        TestEngine.start();
        String owner = "owner-" + UUID.randomUUID();
        try {
            String viewId = String.valueOf(new _SQLView(VIEW_SQL, owner, -1L).save("Staff"));
            // Only salary is given, with the fifth argument set, so its filter form's view name
            // carries the localized aggregate suffix, as in Salary (Sum).
            ReportVariableForm[] sumOfSalaries = {new ReportVariableForm("salary", "Salary", "", null, "on", null, null, null, null)};
            for (String[] texts : new String[][]{{"pl", "Nowy raport", "Salary (Suma)", "Typ procesu", "Uruchomiony"},
                    {"en", "New report", "Salary (Sum)", "Process type", "Running"}}) {
                // The locale is set for each pass and reset in finally, so later tests do not
                // inherit Polish or English.
                LocaleContextHolder.setLocale(new Locale(texts[0]));
                Report report = new ReportFactory().make("new", owner, viewId, null);
                // A new report takes the view's column names in view order, before any display
                // names are set.
                assertEquals(Arrays.asList("name", "dept", "salary"), report.names());
                assertEquals(texts[1], report.name());
                assertEquals(texts[2], new _DynaReport(new ViewFactory().make(owner, viewId), sumOfSalaries)
                        .filterVariables(null)[0].getViewName());
                assertEquals(texts[3], DefaultVariables.hmVariablesViewName().get("processType"));
                assertEquals(texts[4], DefaultVariables.hmVariablesListValues().get("procStateSelect")[0]);
            }
        } finally {
            LocaleContextHolder.resetLocaleContext();
            ReportDefinitionsTest.deleteReportsOf(owner);
        }
    }

    @Test
    void showsGroupsWithTheirSumsUnderTheRows() throws Exception {
        TestContext.start();
        ViewQuery view = new ViewQuery(VIEW_SQL);
        // Inner query: dept is the only column with the third argument set and is the grouping
        // column; the second salary column with sum yields aggrfn_sum_salary, which the outer
        // filter uses.
        SQLQuery source = new SQLQuery();
        source.addSource(view.toSQL());
        source.addCol("name", "on", "", "", view.type("name"));
        source.addCol("dept", "on", "on", "", view.type("dept"));
        source.addCol("salary", "", "", "", view.type("salary"));
        source.addCol("salary", "on", "", "sum", view.type("salary"));
        SQLQuery query = new SQLQuery();
        query.addSource(source);
        query.addOrder(source);
        // rows of salaries up to 280; groups summing to at least 300
        filter(query, "dept", null, null, "asc", 0, true);
        filter(query, "name", null, null, "asc", 1, true);
        // Salary has no lower bound and 280 as upper, so bob 300 is dropped and it keeps anna 100
        // and dora 250.
        filter(query, "salary", "", "280", "", 2, false);
        // After bob is dropped the it group sums to 100 + 250 = 350 and passes; hr 200 and sales
        // 50 fail, so they get no sum row, while their detail rows still show.
        filter(query, "aggrfn_sum_salary", "300", "", "", 3, true);
        // Compiled only after every constraint, sort and visibility is set, and before toSQL and
        // selectCount read the query.
        query.compile();

        // it: anna 100, dora 250 and their sum 350; hr and sales sum to less than 300
        List<String> rows = new SimpleQuery(query.toSQL()).list(-1, 0).stream()
                .map(row -> row.get("dept") + " " + row.get("name") + " " + row.get("aggrfn_sum_salary"))
                .collect(Collectors.toList());
        // Rows come sorted by dept then name; detail rows have a null sum, and the it group row
        // has a null name and follows its members.
        assertEquals(Arrays.asList("hr carl null", "it anna null", "it dora null", "it null 350", "sales ed null"), rows);
        // The count covers the group row too: four detail rows plus one sum row.
        assertEquals(5, count(query));
    }

    /**
     * One column of the filter, applied as _DynaReport.filterVariables applies it.
     */
    private static void filter(SQLQuery query, String name, String value, String value2, String sortType, int position,
            boolean visible) {
        query.constraints(name, value, value2);
        query.sort(name, sortType, position);
        query.showHide(name, visible);
    }

    private static int count(SQLQuery query) {
        // The count is read through Number so that any integral type the driver returns converts
        // to int.
        return ((Number) new SimpleQuery(query.selectCount()).list(0, 1).get(0).get("count")).intValue();
    }
}

package com.talrarex.util.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.reports.sqlquery.SQLQuery;
import com.talrarex.util.reports.view.ViewQuery;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.test.TestContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * The query of a report on an SQL view, built as _DynaReport builds it (a query over the view's
 * query), filtered, sorted and paged. _DynaReport itself waits for Tools and _SearchView.
 */
class ReportQueryTest {

    private static final String VIEW_SQL = "SELECT * FROM (VALUES ('anna', 'it', 100), ('bob', 'it', 300), "
            + "('carl', 'hr', 200), ('dora', 'it', 250), ('ed', 'sales', 50)) AS staff (name, dept, salary)";

    @Test
    void filtersSortsAndPagesRowsAndCountsThemAll() throws Exception {
        TestContext.start();
        ViewQuery view = new ViewQuery(VIEW_SQL);
        assertEquals(Arrays.asList("name", "dept", "salary"), list(view.variableSet()));
        assertEquals("INTEGER", view.type("salary"));

        SQLQuery source = new SQLQuery();
        source.addSource(view.toSQL());
        for (String name : view.variableSet()) {
            source.addCol(name, "on", "", "", view.type(name));
        }
        SQLQuery query = new SQLQuery();
        query.addSource(source);
        query.addOrder(source);
        // department "it" (a pattern, exact search being off), salary from 150, name hidden
        filter(query, "name", null, null, "", 0, false);
        filter(query, "dept", DBUtils.valueForLike("IT", false), null, "", 1, true);
        filter(query, "salary", "150", "", "", 2, true);
        query.compile();
        // the user sorts on the third column, descending
        query.additionalOrder("desc", 2);

        // second page of one row: bob 300, then dora 250
        List<Map<String, Object>> page = new SimpleQuery(query.toSQL()).list(1, 1);
        assertEquals(1, page.size());
        assertEquals(250, ((Number) page.get(0).get("salary")).intValue());
        assertEquals("it", page.get(0).get("dept"));
        assertFalse(page.get(0).containsKey("name"));
        assertEquals(2, count(query));
    }

    @Test
    void showsGroupsWithTheirSumsUnderTheRows() throws Exception {
        TestContext.start();
        ViewQuery view = new ViewQuery(VIEW_SQL);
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
        filter(query, "salary", "", "280", "", 2, false);
        filter(query, "aggrfn_sum_salary", "300", "", "", 3, true);
        query.compile();

        // it: anna 100, dora 250 and their sum 350; hr and sales sum to less than 300
        List<String> rows = new SimpleQuery(query.toSQL()).list(-1, 0).stream()
                .map(row -> row.get("dept") + " " + row.get("name") + " " + row.get("aggrfn_sum_salary"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("hr carl null", "it anna null", "it dora null", "it null 350", "sales ed null"), rows);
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
        return ((Number) new SimpleQuery(query.selectCount()).list(0, 1).get(0).get("count")).intValue();
    }

    private static List<String> list(Iterable<String> names) {
        return StreamSupport.stream(names.spliterator(), false).collect(Collectors.toList());
    }
}

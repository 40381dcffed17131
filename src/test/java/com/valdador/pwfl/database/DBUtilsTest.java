package com.valdador.pwfl.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.test.TestContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.type.StandardBasicTypes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBUtilsTest {

    private static final String QUERY = "select id, name from (values (1, 'Ala'), (2, 'o''k'), (3, 'ala ma kota'), (4, 'Ola')) t(id, name) where 1=1";

    @BeforeAll
    static void start() throws Exception {
        TestContext.start();
    }

    @Test
    void whereStatementsFollowTheSearchValueRules() {
        String q = "select * from t where 1=1";
        assertEquals(q, DBUtils.CreatWhereStatement(q, "name", "", true, false));
        assertEquals(q + " and UPPER(name) LIKE UPPER('%o''k%') ", DBUtils.CreatWhereStatement(q, "name", "o'k", true, false));
        assertEquals(q + " and name LIKE 'ab%' ", DBUtils.CreatWhereStatement(q, "name", "ab*", false, false));
        assertEquals(q + " and UPPER(name) = UPPER('ab') ", DBUtils.createWhereStatement(q, "name", "ab", true, true, false));
        assertEquals(q + " and name = 'Ab*' ", DBUtils.createWhereStatement(q, "name", "\"Ab*\"", true, true, false));
        assertEquals(q + " and (name LIKE '%a%' and name LIKE 'b%') ", DBUtils.CreatWhereStatement(q, "name", "a & b*", false, false));
        assertEquals(q + " and name LIKE '%ab%' ", DBUtils.createWhereStatement(q, "name", "ab*", false, true, true));
        assertEquals(q + " and (UPPER(a) LIKE UPPER('%x%') or UPPER(b) LIKE UPPER('%x%')) ", DBUtils.CreatWhereStatementOR(q, "a", "b", "x", true));

        assertEquals(q + " and v >= 1.5 ", DBUtils.creatWhere2NumericValuesStatement(q, "v", "1,5", ""));
        assertEquals(q + " and d >= '2024-01-01'  and d <= '2024-01-31 23:59:59' ", DBUtils.creatWhere2DateValuesStatement(q, "d", "2024-01-01", "2024-01-31"));
        assertEquals(q + " and (now - limittime) > 10  and (now - limittime) < 20 ", DBUtils.creatWhere2DeadlineValuesStatement(q, "now - limittime", "10", "20"));
        assertEquals(q + " and b <= true ", DBUtils.createWhere2BooleanValuesStatement(q, "b", null, "true"));
    }

    @Test
    void builtWhereClauseRunsAsSimpleQueryWithScalarsAndPaging() {
        String query = DBUtils.CreatWhereStatementOR(QUERY, "name", "name", "AL", true) + " order by id";
        SimpleQuery simpleQuery = new SimpleQuery(query, new Object[][] { { "id", StandardBasicTypes.LONG }, { "name", StandardBasicTypes.STRING } });
        assertEquals(Arrays.asList(1L, 3L), ids(simpleQuery.list(-1, -1)));
        List<Map<String, Object>> page = simpleQuery.list(1, 1);
        assertEquals(Arrays.asList(3L), ids(page));
        assertEquals("ala ma kota", page.get(0).get("name"));

        String quoted = DBUtils.CreatWhereStatement(QUERY, "name", "\"o'k\"", true, false);
        assertEquals(Arrays.asList(2L), ids(new SimpleQuery(quoted, new Object[][] { { "id", StandardBasicTypes.LONG } }).list(-1, -1)));
    }

    private static List<Object> ids(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("id")).collect(Collectors.toList());
    }
}

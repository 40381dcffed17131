package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolsTest {

    /**
     * The WHERE conditions Tools builds for a search select the expected rows of a temporary
     * table with text, number and timestamp columns: like (any case), quoted equality, a
     * numeric range with a decimal comma, a date range whose day-only upper bound takes in the
     * whole day, a text range and a value searched in either of two columns.
     */
    @Test
    void whereBuildersSelectTheMatchingRows() throws Exception {
        TestContext.start();
        Map<String, List<String>> expected = new LinkedHashMap<>();
        expected.put(Tools.CreatWhereStatement("", "title", "invoice", true), Arrays.asList("Ann", "Bob"));
        expected.put(Tools.CreatWhereStatement("", "title", "\"Memo\"", false), Arrays.asList("Cid"));
        expected.put(Tools.CreatWhere2NumericValuesStatement("", "amount", "5,5", "25"), Arrays.asList("Bob", "Cid"));
        expected.put(Tools.CreatWhere2DateValuesStatement("", "made", "2024-03-06", "2024-04-30"), Arrays.asList("Bob"));
        expected.put(Tools.CreatWhere2ValuesStatement("", "name", "B", "C"), Arrays.asList("Bob"));
        expected.put(Tools.CreatWhereStatementOR("", "title", "title2", "invoice", true), Arrays.asList("Ann", "Bob", "Cid"));
        Map<String, List<String>> actual = TransactionWrapper.get().doInJdbcConnection(connection -> {
            Map<String, List<String>> found = new LinkedHashMap<>();
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TEMPORARY TABLE tools_where (name varchar(10), title varchar(40), title2 varchar(40),"
                        + " amount numeric(10,2), made timestamp)");
                st.execute("INSERT INTO tools_where VALUES ('Ann', 'Invoice March', 'x', 5, '2024-03-05 10:00'),"
                        + " ('Bob', 'invoice april', 'y', 15.5, '2024-04-30 18:00'),"
                        + " ('Cid', 'Memo', 'Invoice copy', 25, '2024-05-01 00:00')");
                try {
                    for (String condition : expected.keySet()) {
                        List<String> names = new ArrayList<>();
                        try (ResultSet rs = st.executeQuery("SELECT name FROM tools_where WHERE 1=1" + condition + " ORDER BY name")) {
                            while (rs.next()) {
                                names.add(rs.getString(1));
                            }
                        }
                        found.put(condition, names);
                    }
                } finally {
                    st.execute("DROP TABLE tools_where");
                }
            }
            return found;
        });
        assertEquals(expected, actual);
    }
}

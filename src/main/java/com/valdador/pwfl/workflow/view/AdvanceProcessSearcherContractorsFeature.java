package com.valdador.pwfl.workflow.view;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The advanced process search of {@link AdvanceProcessSearcher} as the advanced search option
 * runs it: unless an order is asked for, the rows are numbered in the order of the process names
 * and the page is cut by that number in the database. An export may put the rows of one process
 * (one per task) into one result, the different values of a field joined by ", ".
 */
public class AdvanceProcessSearcherContractorsFeature extends AdvanceProcessSearcher {

    private static final Logger log = Logger.getLogger(AdvanceProcessSearcherContractorsFeature.class);

    private static final String ROW_NUMBER = "rownumber";
    private static final String VALUE_SEPARATOR = ", ";

    public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariable, String sUserName,
            int limit, int offset, int iSortOrderType, String sSortColumnName, Vector vQuery, boolean checkRights,
            boolean isExport, boolean onlyCount, boolean onlyQuery, boolean bSortResults, Long viewId) {
        return search(searchVariable, sUserName, limit, offset, iSortOrderType, sSortColumnName, vQuery, checkRights,
                isExport, onlyCount, onlyQuery, bSortResults, viewId, false);
    }

    /**
     * As {@link AdvanceProcessSearcher#search}; with isExport and exportArrayResultsInOneRow the
     * rows of a process read come as one result.
     */
    public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariable, String sUserName,
            int limit, int offset, int iSortOrderType, String sSortColumnName, Vector vQuery, boolean checkRights,
            boolean isExport, boolean onlyCount, boolean onlyQuery, boolean bSortResults, Long viewId,
            boolean exportArrayResultsInOneRow) {
        SearchQuery query = buildQuery(searchVariable, sUserName, checkRights);
        // Any requested order, even one, takes the second branch, where the page is cut while
        // reading rather than in the database.
        boolean byProcessName = query.requestedOrder(iSortOrderType, sSortColumnName, bSortResults).isEmpty();
        String sQuery;
        ArrayList<AdvanceSearchResult> results;
        if (byProcessName) {
            // no order asked for: numbered by process name, the page cut by the number
            String numbered = NativeDatabase.getImplementation().getSelectPartForAdvancedSearchContractor()
                    + "found.* FROM (" + query.toSql() + ") found";
            // This full numbered query, not the page, goes into vQuery, so it lists every row and
            // not only this page.
            sQuery = "SELECT * FROM (" + numbered + ") numbered ORDER BY " + ROW_NUMBER;
            // A limit of 0 or less reads all rows. The end is summed as a long so offset plus
            // limit cannot overflow int. For example, offset 20 and limit 10 give rows 21 to 30.
            String page = limit > 0
                    ? "SELECT * FROM (" + numbered + ") numbered WHERE " + ROW_NUMBER + " > " + offset + " AND "
                            + ROW_NUMBER + " <= " + ((long) offset + limit) + " ORDER BY " + ROW_NUMBER
                    : sQuery;
            // The queries are added before the onlyCount or onlyQuery return, so callers get them
            // even when no rows are read.
            addQueries(vQuery, query.countSql(), sQuery);
            log.info("Advanced search (view " + viewId + ", export " + isExport + "): " + page);
            if (onlyCount || onlyQuery) {
                return new ArrayList<>();
            }
            // Limit and offset are 0 here because the page query has already cut the rows.
            results = read(query, page, 0, 0);
        } else {
            sQuery = "SELECT * FROM (" + query.toSql() + ") found"
                    + query.orderBy(iSortOrderType, sSortColumnName, bSortResults);
            addQueries(vQuery, query.countSql(), sQuery);
            log.info("Advanced search (view " + viewId + ", export " + isExport + "): " + sQuery);
            if (onlyCount || onlyQuery) {
                return new ArrayList<>();
            }
            // Here the rows come unpaged from the database, and read applies limit and offset.
            results = read(query, sQuery, limit, offset);
        }
        return isExport && exportArrayResultsInOneRow ? inOneRow(results) : results;
    }

    /**
     * One result per process, in the order of their first rows; a field whose values differ
     * between the rows gets the values joined, each once.
     */
    private static ArrayList<AdvanceSearchResult> inOneRow(ArrayList<AdvanceSearchResult> results) {
        Map<String, AdvanceSearchResult> byProcess = new LinkedHashMap<>();
        for (AdvanceSearchResult result : results) {
            AdvanceSearchResult first = byProcess.get(result.getProcessId());
            if (first == null) {
                // The merged result stands for the whole process, so the activity of its first row
                // no longer applies.
                result.setActivityId(null);
                byProcess.put(result.getProcessId(), result);
                continue;
            }
            // Values are matched by index, so every row of a process must list its variables in
            // the same order as the first row, and at least as many of them.
            for (int i = 0; i < first.getAlVariables().size(); i++) {
                AdvanceVariableForm variable = first.getAlVariables().get(i);
                String value = result.getAlVariables().get(i).getValue();
                // Both sides are wrapped in separators so only whole entries match. For example,
                // "ab" does not hide a new "a", because ", ab, " does not contain ", a, ".
                if (!(VALUE_SEPARATOR + variable.getValue() + VALUE_SEPARATOR).contains(VALUE_SEPARATOR + value + VALUE_SEPARATOR)) {
                    variable.setValue(variable.getValue() + VALUE_SEPARATOR + value);
                }
            }
        }
        return new ArrayList<>(byProcess.values());
    }
}

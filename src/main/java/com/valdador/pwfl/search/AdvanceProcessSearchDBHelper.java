package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.util.List;
import java.util.stream.Stream;

/**
 * Runs the advanced process search on the database. orderType is 0 for no order, 1 descending
 * and 2 ascending by the column sortBy; with checkRights only processes the user may view are
 * found; an export reads all results in packs; exportArrayResultsInOneRow puts the rows of one
 * process into one result.
 */
public interface AdvanceProcessSearchDBHelper {

    /**
     * One page of results, with the number of all found.
     */
    CountedResult<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariables, String userName, int limit, int start,
            int orderType, String sortBy, boolean checkRights, Long viewId, boolean isExport,
            boolean exportArrayResultsInOneRow);

    /**
     * The results as a stream; an export loads them page by page while the stream is read.
     */
    Stream<AdvanceSearchResult> streamSearch(AdvanceVariableForm[] searchVariables, String userName, int limit,
            int start, int orderType, String sortBy, boolean checkRights, Long viewId, boolean isExport,
            boolean exportArrayResultsInOneRow);

    /**
     * The search fields of the saved view.
     *
     * @throws ViewDoesNotExistException when there is no such view
     */
    List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) throws ViewDoesNotExistException;
}

package com.valdador.pwfl.search;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

/**
 * The advanced process search for a user: the processes (and tasks) matching the form, one page
 * of them from start, with the number of all found. sortProperty names a field of the form to
 * order by; export loads all results, whatever the page.
 */
public interface AdvanceProcessSearchService {

    /**
     * count is the page size; with export set, all results are loaded whatever start and count
     * say.
     */
    CountedResult<AdvanceSearchResult> search(SearchFormModelDto searchForm, String userName, int start, int count,
            String sortProperty, SortDirection sortDirection, boolean export);

    /**
     * As {@link #search}, within the saved search view.
     */
    CountedResult<AdvanceSearchResult> searchView(SearchFormModelDto searchForm, Long viewId, String userName, int start,
            int count, String sortProperty, SortDirection sortDirection, boolean export);
}

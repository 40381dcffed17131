/*
 * Adapts the web search form to the older advanced search helper. search runs searchView without a
 * view; searchView turns the sort direction into the helper's numeric order type, turns the form's
 * fields into an array of AdvanceVariableForm, and passes these with paging and the export flag to
 * the helper. Apart from the injected helper, the class keeps no state.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * {@link AdvanceProcessSearchService} running the search of {@link AdvanceProcessSearchDBHelper} on
 * the form's fields, with the user's rights checked.
 */
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AdvanceProcessSearchServiceImpl implements AdvanceProcessSearchService {

	/**
	 * Value the older form uses for a checkbox that is set; an unset flag is null instead.
	 */
	private static final String ON = "on";

	private AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;

	@Override
	public CountedResult<AdvanceSearchResult> search(SearchFormModelDto searchForm, String userName, int start, int count,
			String sortProperty, SortDirection sortDirection, boolean export) {
		// A null view id gives a plain search, not one run for a saved view.
		return searchView(searchForm, null, userName, start, count, sortProperty, sortDirection, export);
	}

	@Override
	public CountedResult<AdvanceSearchResult> searchView(SearchFormModelDto searchForm, Long viewId, String userName, int start,
			int count, String sortProperty, SortDirection sortDirection, boolean export) {
		// order type of the helper: 0 none, 1 descending, 2 ascending
		int orderType = sortDirection == null ? 0 : sortDirection == SortDirection.DESC ? 1 : 2;
		// count goes to the helper before start, in the reverse of this method's order; for
		// example, DESC gives order type 1.
		return advanceProcessSearchDBHelper.search(searchVariables(searchForm), userName, count, start, orderType, sortProperty,
				true, viewId, export, false);
	}

	/**
	 * The form's fields as the fields of the advanced search form, in their order.
	 */
	private static AdvanceVariableForm[] searchVariables(SearchFormModelDto searchForm) {
		List<SearchFormModelDto.Field> fields = searchForm.getFields();
		// Every slot is filled below, so the array holds no null entries and keeps the fields'
		// order.
		AdvanceVariableForm[] searchVariables = new AdvanceVariableForm[fields.size()];
		for (int i = 0; i < searchVariables.length; i++) {
			SearchFormModelDto.Field field = fields.get(i);
			searchVariables[i] = new AdvanceVariableForm();
			searchVariables[i].setName(field.getName());
			searchVariables[i].setViewname(field.getLabel());
			searchVariables[i].setValue(field.getValue());
			searchVariables[i].setValue2(field.getValue2());
			// A boolean becomes "on" or null, e.g. a shown field gets active "on".
			searchVariables[i].setActive(field.isShown() ? ON : null);
			searchVariables[i].setUpperCase(field.isUpperCase() ? ON : null);
			searchVariables[i].setSortType(field.getSortType());
			searchVariables[i].setPosition(field.getPosition());
		}
		return searchVariables;
	}
}

/*
 * Holds an array of search form variables that subclasses edit in place by variable name, then
 * runs the search through Spring beans looked up at call time. The array is stored without
 * copying, so select and where calls also change the caller's forms. queryFirst converts the forms
 * into a SearchFormModelDto and searches either globally or within a view. It always starts at
 * offset zero and applies the optional external sort.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class SearchQuery {

	protected final AdvanceVariableForm[] searchVariables;
	protected String user;
	protected String externalSortProperty;
	protected SortDirection externalSortDirection;

	public SearchQuery(String user, AdvanceVariableForm[] searchVariables, String externalSortProperty,
			SortDirection externalSortDirection) {
		this.searchVariables = searchVariables;
		this.user = user;
		this.externalSortProperty = externalSortProperty;
		this.externalSortDirection = externalSortDirection;
	}

	/**
	 * With this constructor, the external sort property and direction stay null.
	 */
	public SearchQuery(String user, AdvanceVariableForm[] searchVariables) {
		this.user = user;
		this.searchVariables = searchVariables;
	}

	/**
	 * Returns at most count rows starting from the first result, with no view restriction.
	 */
	public List<AdvanceSearchResult> queryFirst(int count) {
		return getAdvanceSearchResults(count, null);
	}

	public List<AdvanceSearchResult> queryFirst(int count, String viewId) {
		return getAdvanceSearchResults(count, viewId);
	}

	private List<AdvanceSearchResult> getAdvanceSearchResults(int count, String viewId) {
		SearchFormModelBuilder searchFormModelBuilder = SpringContext.getBean(SearchFormModelBuilder.class);
		AdvanceProcessSearchService advanceProcessSearchService = SpringContext.getBean(AdvanceProcessSearchService.class);
		SearchFormModelDto searchFormModelDto = searchFormModelBuilder.buildSearchFormModel(this.searchVariables);
		CountedResult<AdvanceSearchResult> searchResults;
		// A null or blank viewId selects the plain search. Otherwise the id must parse as a long,
		// or Long.valueOf throws NumberFormatException.
		if (StringUtils.isNotBlank(viewId)) {
			searchResults = Sneaky.throwing(() -> advanceProcessSearchService.searchView(searchFormModelDto, Long.valueOf(viewId),this.user, 0, count, this.externalSortProperty, this.externalSortDirection, false));
		} else {
			searchResults = advanceProcessSearchService.search(searchFormModelDto, this.user, 0, count, this.externalSortProperty, this.externalSortDirection, false);
		}
		return searchResults.getData();
	}

	/**
	 * Only the first variable with a matching name is activated. Null entries are skipped, and an
	 * unknown name changes nothing.
	 */
	protected void selectVariable(String name) {
		for (AdvanceVariableForm variable : searchVariables) {
			if (variable != null && name.equals(variable.getName())) {
				variable.setActive("on");
				return;
			}
		}
	}

	protected void setCondition(String name, String value) {
		for (AdvanceVariableForm variable : searchVariables) {
			if (variable != null && name.equals(variable.getName())) {
				variable.setValue(value);
				return;
			}
		}
	}

	/**
	 * A null stored value is compared as "", so hasCondition(name, "") is true for an unset
	 * variable. Only the first name match is checked, and no match gives false.
	 */
	protected boolean hasCondition(String name, String value) {
		for (AdvanceVariableForm variable : searchVariables) {
			if (variable != null && name.equals(variable.getName())) {
				String variableValue = Objects.isNull(variable.getValue()) ? "" : variable.getValue();
				return variableValue.equals(value);
			}
		}
		return false;
	}

	/**
	 * Unlike hasCondition, this checks every variable with the name, and one substring match is
	 * enough.
	 */
	protected boolean containsCondition(String name, String value) {
		return Arrays.stream(searchVariables)
				.filter(Objects::nonNull)
				.filter(variable -> name.equals(variable.getName()))
				.anyMatch(variable -> {
					String variableValue = Objects.isNull(variable.getValue()) ? "" : variable.getValue();
					return variableValue.contains(value);
		});
	}

	public AdvanceVariableForm[] getSearchVariables() {
		return searchVariables;
	}

	public String getExternalSortProperty() {
		return externalSortProperty;
	}

	public SortDirection getExternalSortDirection() {
		return externalSortDirection;
	}
}

/*
 * Fluent query for task-level search. Each ActivityField maps to a search variable name, and the
 * inherited SearchQuery helpers either mark that variable active or set its value in the shared
 * form array.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.SortDirection;

public class ActivitySearchQuery extends ProcessSearchQuery{

	/**
	 * Each mapping must equal an AdvanceVariableForm name, otherwise select and where find no
	 * match and change nothing.
	 */
	public enum ActivityField {
		USER("taskUser"),
		NAME("taskName"),
		STATE("taskStateSelect");
		
		private String mapping;
		ActivityField(String mapping){
			this.mapping = mapping;
		}
		public String getMapping() {
			return mapping;
		}
	}
	
	public ActivitySearchQuery(String user, AdvanceVariableForm[] searchVariables) {
		super(user, searchVariables);
	}

	public ActivitySearchQuery (String user, AdvanceVariableForm[] searchVariables, String externalSortProperty, SortDirection externalSortDirection) {
		super(user, searchVariables, externalSortProperty, externalSortDirection);
	}
	
	/**
	 * Returns this so calls can chain, e.g. select(USER, NAME).where(STATE, value).
	 */
	public ActivitySearchQuery select(ActivityField... fields) {
		for(ActivityField field : fields) {
			selectVariable(field.mapping);
		}
		return this;
	}
	
	public ActivitySearchQuery where(ActivityField processField, String value) {
		setCondition(processField.mapping, value);
		return this;
	}

	public boolean hasCondition(ActivityField field, String value) {
		return hasCondition(field.mapping, value);
	}

}

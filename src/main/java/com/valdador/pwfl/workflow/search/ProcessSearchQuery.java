/*
 * Fluent query over process attributes. ProcessField constants map to search variable names. The
 * select, where, hasCondition and containsCondition methods translate a field to its name, then
 * call the name-based methods in SearchQuery, which edit or inspect the form array in place.
 * ActivitySearchQuery builds on this class with task fields.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.SortDirection;

public class ProcessSearchQuery extends SearchQuery {
	
	/**
	 * The mappings are search variable names, so a field whose name is absent from the form array
	 * is ignored without error.
	 */
	public enum ProcessField {
		TYPE("processType"),
		NAME("procName"),
		DESCRIPTION("procDescr"),
		INITIATOR("procInitiator"),
		STATE("procStateSelect"),
		START_DATE("procStart"),
		FINISH_DATE("procFinish");
		
		private String mapping;
		ProcessField(String mapping){
			this.mapping = mapping;
		}
		public String getMapping() {
			return mapping;
		}
	}
	
	public ProcessSearchQuery(String user, AdvanceVariableForm[] searchVariables) {
		super(user, searchVariables);
	}

	public ProcessSearchQuery (String user, AdvanceVariableForm[] searchVariables, String externalSortProperty, SortDirection externalSortDirection) {
		super(user, searchVariables, externalSortProperty, externalSortDirection);
	}
	
	public ProcessSearchQuery select(ProcessField... fields) {
		for(ProcessField field : fields) {
			selectVariable(field.mapping);
		}
		return this;
	}
	
	public ProcessSearchQuery where(ProcessField processField, String value) {
		setCondition(processField.mapping, value);
		return this;
	}
	
	public boolean hasCondition(ProcessField field, String value) {
		return hasCondition(field.mapping, value);
	}

	/**
	 * Unlike hasCondition, this matches when the stored value merely contains the text, e.g. "abc"
	 * contains "b".
	 */
	public boolean containsCondition(ProcessField field, String value) {
		return containsCondition(field.mapping, value);
	}

}

package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for a notification definition. Both sending restrictions are on by default.
 */
public class NotificationForm extends ActionForm {

	private static final long serialVersionUID = -3594689677266482756L;

	private String id;
	private String name;
	private String procDefId;
	private String subject;
	private String path;
	private String condition;
	private String variable;
	private String value;
	private String activity;
	private String recipientType;
	private String recipient;
	private Boolean recipientPerformer;
	
	private Boolean dontSendOnWeekends;
	private Boolean dontSendOnHolidaysAndDaysOff;

	/**
	 * A new form starts with weekends and holidays excluded. A Boolean checkbox left unticked
	 * sends no parameter, so these stay true unless set explicitly.
	 */
	public NotificationForm() {
		this.dontSendOnWeekends = true;
		this.dontSendOnHolidaysAndDaysOff = true;
	}

	/**
	 * This returns null, so Struts never reports input errors for this form. Any checks must
	 * happen in the action.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}

	/**
	 * This is empty, so the constructor defaults are not restored between requests when the form
	 * is kept in session scope.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the procDefId
	 */
	public String getProcDefId() {
		return procDefId;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the condition
	 */
	public String getCondition() {
		return condition;
	}

	/**
	 * @return the variable
	 */
	public String getVariable() {
		return variable;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the activity
	 */
	public String getActivity() {
		return activity;
	}

	/**
	 * @return the recipientType
	 */
	public String getRecipientType() {
		return recipientType;
	}

	/**
	 * @return the recipient
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * @return the recipientPerformer
	 */
	public Boolean getRecipientPerformer() {
		return recipientPerformer;
	}

	public Boolean getDontSendOnWeekends() {
		return dontSendOnWeekends;
	}

	public Boolean getDontSendOnHolidaysAndDaysOff() {
		return dontSendOnHolidaysAndDaysOff;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param procDefId the procDefId to set
	 */
	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @param condition the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * @param variable the variable to set
	 */
	public void setVariable(String variable) {
		this.variable = variable;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param activity the activity to set
	 */
	public void setActivity(String activity) {
		this.activity = activity;
	}

	/**
	 * @param recipientType the recipientType to set
	 */
	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	/**
	 * @param recipient the recipient to set
	 */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * @param recipientPerformer the recipientPerformer to set
	 */
	public void setRecipientPerformer(Boolean recipientPerformer) {
		this.recipientPerformer = recipientPerformer;
	}

	public void setDontSendOnWeekends(Boolean dontSendOnWeekends) {
		this.dontSendOnWeekends = dontSendOnWeekends;
	}

	public void setDontSendOnHolidaysAndDaysOff(Boolean dontSendOnHolidaysAndDaysOff) {
		this.dontSendOnHolidaysAndDaysOff = dontSendOnHolidaysAndDaysOff;
	}
}

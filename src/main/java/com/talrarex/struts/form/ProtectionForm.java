package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for a document protection right and its optional index conditions.
 */
public class ProtectionForm extends ActionForm {
	
	private String rightLevel;

	private String userName;

	private Boolean addDocumentInArchive;

	private Boolean addDocumentInProcess;

	private String isGroup;

	private Boolean conditionRight;

	private Boolean printingRight;

	private Boolean showAllDocumentsRight;

	// conditions
	private String indexId;

	private String varOperator;

	private String indexValues;

	private String conditionType;

	private String conditionsLogicalConnection;

	private String protector;

	private String documentDetach;

	/**
	 * True only when both are true; a Boolean that was not posted counts as false.
	 */
	public Boolean getAddDocument() {
		return (Boolean.TRUE.equals(getAddDocumentInArchive()) && Boolean.TRUE.equals(getAddDocumentInProcess()));
	}

	/**
	 * This returns null, so Struts records no errors for this form.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}

	/**
	 * This is empty, so Boolean checkboxes are never reset to false. An unticked box keeps null or
	 * its earlier value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * @return the rightLevel
	 */
	public String getRightLevel() {
		return rightLevel;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the addDocumentInArchive
	 */
	public Boolean getAddDocumentInArchive() {
		return addDocumentInArchive;
	}

	/**
	 * @return the addDocumentInProcess
	 */
	public Boolean getAddDocumentInProcess() {
		return addDocumentInProcess;
	}

	/**
	 * @return the isGroup
	 */
	public String getIsGroup() {
		return isGroup;
	}

	/**
	 * @return the conditionRight
	 */
	public Boolean getConditionRight() {
		return conditionRight;
	}

	/**
	 * @return the printingRight
	 */
	public Boolean getPrintingRight() {
		return printingRight;
	}

	/**
	 * @return the showAllDocumentsRight
	 */
	public Boolean getShowAllDocumentsRight() {
		return showAllDocumentsRight;
	}

	/**
	 * @return the indexId
	 */
	public String getIndexId() {
		return indexId;
	}

	/**
	 * @return the varOperator
	 */
	public String getVarOperator() {
		return varOperator;
	}

	/**
	 * @return the indexValues
	 */
	public String getIndexValues() {
		return indexValues;
	}

	/**
	 * @return the conditionType
	 */
	public String getConditionType() {
		return conditionType;
	}

	/**
	 * @return the conditionsLogicalConnection
	 */
	public String getConditionsLogicalConnection() {
		return conditionsLogicalConnection;
	}

	/**
	 * @return the protector
	 */
	public String getProtector() {
		return protector;
	}

	public String getDocumentDetach() {
		return documentDetach;
	}

	/**
	 * @param rightLevel the rightLevel to set
	 */
	public void setRightLevel(String rightLevel) {
		this.rightLevel = rightLevel;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @param addDocumentInArchive the addDocumentInArchive to set
	 */
	public void setAddDocumentInArchive(Boolean addDocumentInArchive) {
		this.addDocumentInArchive = addDocumentInArchive;
	}

	/**
	 * @param addDocumentInProcess the addDocumentInProcess to set
	 */
	public void setAddDocumentInProcess(Boolean addDocumentInProcess) {
		this.addDocumentInProcess = addDocumentInProcess;
	}

	/**
	 * @param isGroup the isGroup to set
	 */
	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * @param conditionRight the conditionRight to set
	 */
	public void setConditionRight(Boolean conditionRight) {
		this.conditionRight = conditionRight;
	}

	/**
	 * @param printingRight the printingRight to set
	 */
	public void setPrintingRight(Boolean printingRight) {
		this.printingRight = printingRight;
	}

	/**
	 * @param showAllDocumentsRight the showAllDocumentsRight to set
	 */
	public void setShowAllDocumentsRight(Boolean showAllDocumentsRight) {
		this.showAllDocumentsRight = showAllDocumentsRight;
	}

	/**
	 * @param indexId the indexId to set
	 */
	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	/**
	 * @param varOperator the varOperator to set
	 */
	public void setVarOperator(String varOperator) {
		this.varOperator = varOperator;
	}

	/**
	 * @param indexValues the indexValues to set
	 */
	public void setIndexValues(String indexValues) {
		this.indexValues = indexValues;
	}

	/**
	 * @param conditionType the conditionType to set
	 */
	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	/**
	 * @param conditionsLogicalConnection the conditionsLogicalConnection to set
	 */
	public void setConditionsLogicalConnection(String conditionsLogicalConnection) {
		this.conditionsLogicalConnection = conditionsLogicalConnection;
	}

	/**
	 * @param protector the protector to set
	 */
	public void setProtector(String protector) {
		this.protector = protector;
	}

	public void setDocumentDetach(String documentDetach) {
		this.documentDetach = documentDetach;
	}
}

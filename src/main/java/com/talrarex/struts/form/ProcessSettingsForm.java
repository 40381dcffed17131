package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for process display and behaviour settings. The panel and option flags are kept as
 * the raw request strings, not as booleans.
 */
public class ProcessSettingsForm extends ActionForm {

	private String acceptTaskWithPassword;
	private String showDocumentsPanel;
	private String showInfoPanel;
	private String showDescriptionPanel;
	private String showHistoryPanel;
	private String showMapPanel;
	private String notifs;

	private String futureTasks;

	private Boolean allowMobile;
	private Boolean manageTaskVisability;

	private String icon;
	private String iconColor;

	private String processAbbreviation;

	/**
	 * This returns null, so nothing is validated here. Callers receive whatever strings were
	 * posted, including null for fields that were not sent.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}

	/**
	 * This is empty, so nothing is cleared before population. allowMobile and manageTaskVisability
	 * stay null when absent, not false.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * @return the acceptTaskWithPassword
	 */
	public String getAcceptTaskWithPassword() {
		return acceptTaskWithPassword;
	}

	/**
	 * @return the showDocumentsPanel
	 */
	public String getShowDocumentsPanel() {
		return showDocumentsPanel;
	}

	/**
	 * @return the showInfoPanel
	 */
	public String getShowInfoPanel() {
		return showInfoPanel;
	}

	/**
	 * @return the showDescriptionPanel
	 */
	public String getShowDescriptionPanel() {
		return showDescriptionPanel;
	}

	/**
	 * @return the showHistoryPanel
	 */
	public String getShowHistoryPanel() {
		return showHistoryPanel;
	}

	/**
	 * @return the showMapPanel
	 */
	public String getShowMapPanel() {
		return showMapPanel;
	}

	/**
	 * @return the notifs
	 */
	public String getNotifs() {
		return notifs;
	}

	/**
	 * @return the futureTasks
	 */
	public String getFutureTasks() {
		return futureTasks;
	}

	/**
	 * @param futureTasks the futureTasks to set
	 */
	public void setFutureTasks(String futureTasks) {
		this.futureTasks = futureTasks;
	}

	/**
	 * @return the allowMobile
	 */
	public Boolean getAllowMobile() {
		return allowMobile;
	}

	public Boolean getManageTaskVisability() {
		return manageTaskVisability;
	}

	/**
	 * @param acceptTaskWithPassword the acceptTaskWithPassword to set
	 */
	public void setAcceptTaskWithPassword(String acceptTaskWithPassword) {
		this.acceptTaskWithPassword = acceptTaskWithPassword;
	}

	/**
	 * @param showDocumentsPanel the showDocumentsPanel to set
	 */
	public void setShowDocumentsPanel(String showDocumentsPanel) {
		this.showDocumentsPanel = showDocumentsPanel;
	}

	/**
	 * @param showInfoPanel the showInfoPanel to set
	 */
	public void setShowInfoPanel(String showInfoPanel) {
		this.showInfoPanel = showInfoPanel;
	}

	/**
	 * @param showDescriptionPanel the showDescriptionPanel to set
	 */
	public void setShowDescriptionPanel(String showDescriptionPanel) {
		this.showDescriptionPanel = showDescriptionPanel;
	}

	/**
	 * @param showHistoryPanel the showHistoryPanel to set
	 */
	public void setShowHistoryPanel(String showHistoryPanel) {
		this.showHistoryPanel = showHistoryPanel;
	}

	/**
	 * @param showMapPanel the showMapPanel to set
	 */
	public void setShowMapPanel(String showMapPanel) {
		this.showMapPanel = showMapPanel;
	}

	/**
	 * @param notifs the notifs to set
	 */
	public void setNotifs(String notifs) {
		this.notifs = notifs;
	}

	/**
	 * @param allowMobile the allowMobile to set
	 */
	public void setAllowMobile(Boolean allowMobile) {
		this.allowMobile = allowMobile;
	}

	public void setManageTaskVisability(Boolean manageTaskVisability) {
		this.manageTaskVisability = manageTaskVisability;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @return the iconColor
	 */
	public String getIconColor() {
		return iconColor;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @param iconColor the iconColor to set
	 */
	public void setIconColor(String iconColor) {
		this.iconColor = iconColor;
	}

	/**
	 * @return the processAbbreviation
	 */
	public String getProcessAbbreviation() {
		return processAbbreviation;
	}

	/**
	 * @param processAbbreviation the processAbbreviation to set
	 */
	public void setProcessAbbreviation(String processAbbreviation) {
		this.processAbbreviation = processAbbreviation;
	}
}

/*
 * Holds one user's or group's rights on a process type as string flags and shows each flag either
 * as an HTML icon or as a translated message. The display getters for the flags (getProcessView
 * and the others) all pass through getValueForGUI, which picks the message form once
 * setExport(true) has been called and the icon form otherwise. So the export flag has to be set
 * before those getters are read. getIsGroupVar and the get...Right methods instead return the
 * stored text or a parsed boolean, and they ignore the export flag.
 */
package com.talrarex.util;

import com.valdador.pwfl.i18n.MessageHelper;

public class ProcessProtection {

	private String procTypeId;
	private String userName;
	private String isGroup;
	private String processView;
	private String processCreate;
	private String processDelete;
	private String processStats;
	private boolean isGlobal;
	private String processHist;
	/**
	 * Starts false, so every display getter returns icon HTML until setExport(true) is called.
	 */
	private boolean isExport;
	
	/**
	 * Leaves every right flag null, and the display getters render null as not granted.
	 */
	public ProcessProtection(String userName) {
		this.userName = userName;
	}
	
	public ProcessProtection(String procTypeId, String userName, String isGroup, String processView, String processCreate, String processDelete, String processStats,
			String processHist) {
		this.procTypeId = procTypeId;
		this.userName = userName;
		this.isGroup = isGroup;
		this.processView = processView;
		this.processCreate = processCreate;
		this.processDelete = processDelete;
		this.processStats = processStats;
		this.processHist = processHist;
	}

	public void setExport(boolean isExport) {
		this.isExport = isExport;
	}
	public String getIsGroupVar() {
		return isGroup;
	}
	
	public String getIsGroup() {
		return getValueForGUI(isGroup);
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public String getProcessCreate() {
		return getValueForGUI(processCreate);
	}

	public void setProcessCreate(String processCreate) {
		this.processCreate = processCreate;
	}

	public String getProcessDelete() {
		return getValueForGUI(processDelete);
	}

	public void setProcessDelete(String processDelete) {
		this.processDelete = processDelete;
	}

	public String getProcessStats() {
		return getValueForGUI(processStats);
	}

	public void setProcessStats(String processStats) {
		this.processStats = processStats;
	}

	public String getProcessHist() {
		return getValueForGUI(processHist);
	}

	public void setProcessHist(String processHist) {
		this.processHist = processHist;
	}
	
	public String getProcessView() {
		return getValueForGUI(processView);
	}

	public void setProcessView(String processView) {
		this.processView = processView;
	}

	public String getProcTypeId() {
		return procTypeId;
	}

	public void setProcTypeId(String procTypeId) {
		this.procTypeId = procTypeId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Boolean.valueOf ignores case and gives false for null or any other text, while the display
	 * getters need an exact, case-sensitive "true".
	 */
	public boolean getProcViewRight() {
		return Boolean.valueOf(processView);
	}
	
	public boolean getProcCreateRight() {
		return Boolean.valueOf(processCreate);
	}
	
	public boolean getProcDeleteRight() {
		return Boolean.valueOf(processDelete);
	}
	
	public boolean getProcStatsRight() {
		return Boolean.valueOf(processStats);
	}
	public boolean getProcHistRight() {
		return Boolean.valueOf(processHist);
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	public void setGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}
	
	/**
	 * Routes one stored flag to the message form or the icon form, depending on isExport at the
	 * moment of the call.
	 */
	private String getValueForGUI(String property) {
		if (isExport) {
			return getTranslatedValue(property);
		} else {
			return getImage(property);
		}
	}
	
	private String getTranslatedValue(String sVariable) {
		// The null check comes first so compareTo is never called on null; only the exact text
		// "true" counts as granted.
		if (sVariable != null && sVariable.compareTo("true") == 0)
		{
			// "Tak" and "Nie" are message keys that MessageHelper resolves, not text shown as is.
			return MessageHelper.getMessage("Tak");
		} else {
			return MessageHelper.getMessage("Nie");
		}
	}
	
	private String getImage(String sVariable) {
		if (sVariable != null) {
			if (sVariable.compareTo("true") == 0) {
				// The id is "imgy" or "imgn" followed by userName, so every flag of one object
				// that shares a state produces the same id.
				return "<div id=\"imgy" + this.userName + "\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
			}
		}
		return "<div id=\"imgn" + this.userName + "\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
	}
}

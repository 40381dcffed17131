/*
 * Holds one user's or group's access to a system module, with the module name and description and
 * a deletable flag. Only the group flag goes through getValueForGUI, which gives a translated
 * message when isExport is set and an icon div otherwise; every other getter returns its field as
 * stored.
 */
package com.talrarex.util;

import org.apache.commons.lang.StringEscapeUtils;

import com.valdador.pwfl.i18n.MessageHelper;

public class SystemProtection {
	
	private String userName;
	private String isGroup;
	private String moduleName;
	private String moduleDescription;
	/**
	 * This is a Boolean wrapper set to false, so getDeletable returns false rather than null
	 * unless null is passed to the setter.
	 */
	private Boolean deletable = false;
	private boolean isExport;
	
	/**
	 * Leaves every field null; getIsGroup then renders the not-granted form.
	 */
	public SystemProtection() {
	}

	public SystemProtection(String userName, String isGroup, String moduleName, String moduleDescription) {
		this.userName = userName;
		this.isGroup = isGroup;
		this.moduleName = moduleName;
		this.moduleDescription = moduleDescription;
	}
	
	/**
	 * Only this getter applies the display conversion; getIsGroupVar returns the raw text, for
	 * example "true", for logic that needs it.
	 */
	public String getIsGroup() {
		return getValueForGUI(isGroup);
	}

	public boolean getIsExport() {
		return isExport;
	}
	
	public void setIsExport(boolean isExport) {
		this.isExport = isExport;
	}
	
	public String getIsGroupVar() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public String getModuleDescription() {
		return moduleDescription;
	}

	public void setModuleDescription(String moduleDescription) {
		this.moduleDescription = moduleDescription;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Boolean getDeletable() {
		return deletable;
	}

	public void setDeletable(Boolean deletable) {
		this.deletable = deletable;
	}
	
	/**
	 * The isExport flag is read on every call, so changing it switches the output of later
	 * getIsGroup calls.
	 */
	private String getValueForGUI(String property) {
		if (isExport) {
			return getTranslatedValue(property);
		} else {
			return getImage(property);
		}
	}
	
	private String getTranslatedValue(String sVariable) {
		// The match is exact and case-sensitive, so "TRUE" and null both resolve the "Nie" key.
		if (sVariable != null && sVariable.compareTo("true") == 0)
		{
			return MessageHelper.getMessage("Tak");
		} else {
			return MessageHelper.getMessage("Nie");
		}
	}
	
	/**
	 * The user name is HTML-escaped before it is concatenated into the id attribute.
	 */
	private String getImage(String sVariable) {
		if (sVariable != null) {
			if (sVariable.compareTo("true") == 0) {
				return "<div id=\"imgy" + StringEscapeUtils.escapeHtml(this.userName) + "\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
			}
		}
		// Reached for null and for any text other than exact "true", producing the x icon with the
		// "imgn" id prefix.
		return "<div id=\"imgn" + StringEscapeUtils.escapeHtml(this.userName) + "\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
	}
}

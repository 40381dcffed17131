/*
 * Report definition record holding the owner, access level, type, definition path and
 * translations. It also keeps an I18N helper, created lazily, that shows the access level in the
 * current locale. getAccessLevelName builds that helper from LocaleContextHolder on its first call
 * and reuses it afterwards. Because of this, a later change of locale is not reflected unless
 * setI18n replaces the helper.
 */
package com.talrarex.database;

import com.talrarex.i18n.I18N;
import com.valdador.pwfl.translation.configElements.ReportTranslation;

import java.util.List;

import org.springframework.context.i18n.LocaleContextHolder;

public class ReportsTable {

	public static String REPORT_TYPE_JASPER = "jasper";
	public static String REPORT_TYPE_SQL = "sql";
	public static String REPORT_TYPE_VIEW = "view";
	
	/**
	 * getAccessLevelName compares against the literals "private" and "public", which match these
	 * values.
	 */
	public static String REPORT_ACCESS_PRIVATE = "private";
	public static String REPORT_ACCESS_PUBLIC = "public";
	
	private Long id;
	
	private Long viewId;
	
	private String reportName;
	
	private String reportDescr;
	
	private String accessLevel;
	
	private String userName;
	
	private String showFormOnResult;
	
	private String canFilterResult;
	
	private I18N i18n;
	
	private String reportType;
	
	private String reportDefinitionPath;

	private List<ReportTranslation> translations;
	/**
	 * Same text as the translations field name.
	 */
	public static final String JOIN_TRANSLATIONS = "translations";
	
	/**
	 * Leaves id, reportType, reportDefinitionPath, translations and i18n null.
	 */
	public ReportsTable(Long viewId, String reportName, String reportDescr,
			String accessLevel, String userName, String showFormOnResult,
			String canFilterResult) {
		super();
		this.viewId = viewId;
		this.reportName = reportName;
		this.reportDescr = reportDescr;
		this.accessLevel = accessLevel;
		this.userName = userName;
		this.showFormOnResult = showFormOnResult;
		this.canFilterResult = canFilterResult;
	}

	public ReportsTable()
	{
		super();
	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportDescr() {
		return reportDescr;
	}

	public void setReportDescr(String reportDescr) {
		this.reportDescr = reportDescr;
	}

	public String getAccessLevel() {
		return accessLevel;
	}

	public String getAccessLevelName()
	{
		// The first call builds the helper for the current thread's locale and caches it in the
		// field.
		if(i18n == null)
		{
			i18n = new I18N(LocaleContextHolder.getLocale());
		}
		// accessLevel must be non-null here, because compareTo is called on it. Values other than
		// the two known ones, such as "shared", are returned unchanged.
		if(accessLevel.compareTo("private")==0)
			return i18n.getString("Prywatny");
		else if(accessLevel.compareTo("public")==0)
			return i18n.getString("Publiczny");
		else
			return accessLevel;
	}
	
	public void setAccessLevel(String accessLevel) {
		this.accessLevel = accessLevel;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getShowFormOnResult() {
		return showFormOnResult;
	}

	public void setShowFormOnResult(String showFormOnResult) {
		this.showFormOnResult = showFormOnResult;
	}

	public String getCanFilterResult() {
		return canFilterResult;
	}

	public void setCanFilterResult(String canFilterResult) {
		this.canFilterResult = canFilterResult;
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportDefinitionPath() {
		return reportDefinitionPath;
	}

	public void setReportDefinitionPath(String reportDefinitionPath) {
		this.reportDefinitionPath = reportDefinitionPath;
	}

	public I18N getI18n() {
		return i18n;
	}

	/**
	 * Replaces the cached helper; passing null makes the next getAccessLevelName build a new one
	 * from the current locale.
	 */
	public void setI18n(I18N i18n) {
		this.i18n = i18n;
	}

	public List<ReportTranslation> getTranslations() {
		return translations;
	}

	public void setTranslations(List<ReportTranslation> translations) {
		this.translations = translations;
	}
}

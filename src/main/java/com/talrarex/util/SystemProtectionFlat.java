package com.talrarex.util;

import org.apache.commons.lang.StringEscapeUtils;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Holds one user's or group's row of per-module system rights, one string field per module. Every
 * module getter returns display output rather than the stored value.
 */
public class SystemProtectionFlat 
{
	private String userName;
	private String isGroup;
	private String system;
	private String admin;
	private String archive;
	private String docclasses;
	private String links;
	private String workflow;
	private String createprocess;
	private String tasks;
	private String searchprocess;
	private String stats;
	private String calendar;
	private String useraccount;
	private String reports;
	private String views;
	private String plugins;
	private String history;
	/**
	 * Defaults to false, so the getters produce HTML icons unless export mode is switched on
	 * before rendering.
	 */
	private boolean isExport;
	
	/**
	 * @return the history
	 */
	public String getHistory() {
		// Each module getter renders through getValueForGUI. Only getIsGroupVar and getUserName
		// return a stored value unchanged.
		return getValueForGUI(history);
	}
	/**
	 * @param history the history to set
	 */
	public void setHistory(String history) {
		this.history = history;
	}
	/**
	 * @return the admin
	 */
	public String getAdmin() {
		return getValueForGUI(admin);
	}
	/**
	 * @param admin the admin to set
	 */
	public void setAdmin(String admin) {
		this.admin = admin;
	}
	/**
	 * @return the archive
	 */
	public String getArchive() {
		return getValueForGUI(archive);
	}
	/**
	 * @param archive the archive to set
	 */
	public void setArchive(String archive) {
		this.archive = archive;
	}
	/**
	 * @return the calendar
	 */
	public String getCalendar() {
		return getValueForGUI(calendar);
	}
	/**
	 * @param calendar the calendar to set
	 */
	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}
	/**
	 * @return the createprocess
	 */
	public String getCreateprocess() {
		return getValueForGUI(createprocess);
	}
	/**
	 * @param createprocess the createprocess to set
	 */
	public void setCreateprocess(String createprocess) {
		this.createprocess = createprocess;
	}
	/**
	 * @return the docclasses
	 */
	public String getDocclasses() {
		return getValueForGUI(docclasses);
	}
	/**
	 * @param docclasses the docclasses to set
	 */
	public void setDocclasses(String docclasses) {
		this.docclasses = docclasses;
	}
	/**
	 * @return the isGroup
	 */
	public String getIsGroup() {
		// Returns a rendered value. Use getIsGroupVar when the stored string is needed for logic
		// or persistence.
		return getValueForGUI(isGroup);
	}
	
	public String getIsGroupVar() {
		return isGroup;
	}
	
	/**
	 * @param isGroup the isGroup to set
	 */
	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}
	/**
	 * @return the links
	 */
	public String getLinks() {
		return getValueForGUI(links);
	}
	/**
	 * @param links the links to set
	 */
	public void setLinks(String links) {
		this.links = links;
	}
	/**
	 * @return the searchprocess
	 */
	public String getSearchprocess() {
		return getValueForGUI(searchprocess);
	}
	/**
	 * @param searchprocess the searchprocess to set
	 */
	public void setSearchprocess(String searchprocess) {
		this.searchprocess = searchprocess;
	}
	/**
	 * @return the stats
	 */
	public String getStats() {
		return getValueForGUI(stats);
	}
	/**
	 * @param stats the stats to set
	 */
	public void setStats(String stats) {
		this.stats = stats;
	}
	/**
	 * @return the system
	 */
	public String getSystem() {
		return getValueForGUI(system);
	}
	/**
	 * @param system the system to set
	 */
	public void setSystem(String system) {
		this.system = system;
	}
	/**
	 * @return the tasks
	 */
	public String getTasks() {
		return getValueForGUI(tasks);
	}
	/**
	 * @param tasks the tasks to set
	 */
	public void setTasks(String tasks) {
		this.tasks = tasks;
	}
	/**
	 * @return the useraccount
	 */
	public String getUseraccount() {
		return getValueForGUI(useraccount);
	}
	/**
	 * @param useraccount the useraccount to set
	 */
	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}
	/**
	 * @return the views
	 */
	public String getViews() {
		return getValueForGUI(views);
	}
	/**
	 * @param views the views to set
	 */
	public void setViews(String views) {
		this.views = views;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * @return the workflow
	 */
	public String getWorkflow() {
		return getValueForGUI(workflow);
	}
	/**
	 * @param workflow the workflow to set
	 */
	public void setWorkflow(String workflow) {
		this.workflow = workflow;
	}
	
	/**
	 * This is the only constructor, so all rights start null and render as not granted until they
	 * are set.
	 */
	public SystemProtectionFlat(String userName)
	{
		this.userName = userName;
	}
	/**
	 * @return the reports
	 */
	public String getReports() {
		return getValueForGUI(reports);
	}
	/**
	 * @param reports the reports to set
	 */
	public void setReports(String reports) {
		this.reports = reports;
	}

	/**
	 * @return the plugins
	 */
	public String getPlugins() {
		return getValueForGUI(plugins);
	}
	/**
	 * @param plugins the plugins to set
	 */
	public void setPlugins(String plugins) {
		this.plugins = plugins;
	}
	

	/**
	 * Getter and setter follow the bean naming for a property called "isExport", which view or
	 * export code may bind by name.
	 */
	public boolean getIsExport() {
		return isExport;
	}

	public void setIsExport(boolean isExport) {
		this.isExport = isExport;
	}
	
	/**
	 * Switching the export flag changes what every module getter returns, so set it before reading
	 * values for a given output.
	 */
	private String getValueForGUI(String property) {
		if (isExport) {
			return getTranslatedValue(property);
		} else {
			return getImage(property);
		}
	}
	
	/**
	 * All icons in one row share the id "imgy" or "imgn" followed by the user name, so the ids
	 * repeat within a row.
	 */
	private String getImage(String sVariable) {
		if (sVariable != null) {
			if (sVariable.compareTo("true") == 0) {
				return "<div id=\"imgy" + StringEscapeUtils.escapeHtml(this.userName) + "\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
			}
		}
		return "<div id=\"imgn" + StringEscapeUtils.escapeHtml(this.userName) + "\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
	}
	
	/**
	 * Only the exact, case-sensitive string "true" is treated as granted. "TRUE", "1", "on" or
	 * null all produce the "Nie" message.
	 */
	private String getTranslatedValue(String sVariable) {
		if (sVariable != null && sVariable.compareTo("true") == 0)
		{
			return MessageHelper.getMessage("Tak");
		} else {
			return MessageHelper.getMessage("Nie");
		}
	}
}

package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for the task and process search. The show_ fields are kept as raw strings, separate
 * from the filter values.
 */
public class TaskBeanForm extends ActionForm {

	/**
	 * The task filters start as empty strings, not null, so callers can test for length without a
	 * null check.
	 */
	private String taskName = "";
	private String taskStatus = "";
	private String taskUser = "";
	private String taskStart = "";
	private String taskFinish = "";
	private String taskStart2 = "";
	private String taskFinish2 = "";
	private String taskDadline = "";
	/**
	 * The flag fields here start as null, except resultsInOneRow, which the constructor sets to
	 * "".
	 */
	private String useProcessValues;
	private String useTaskValues;
	private String onlyActiveTask;
	private String onlyLoggedUserTask;
	private String taskDeadlineName = "";
	private String resultsInOneRow;

	/**
	 * The process date bounds and realizationPercent are never initialised, so they stay null
	 * until posted.
	 */
	private String procType;
	private String procName;
	private String procStatus;
	private String procDescr;
	private String procInitiator;
	private String procStart;
	private String procFinish;
	private String procStart2;
	private String procFinish2;

	private String realizationPercent;

	private String show_taskName;
	private String show_taskStatus;
	private String show_taskUser;
	private String show_taskStart;
	private String show_taskFinish;
	private String show_taskDeadline;
	private String show_taskDeadlineName;
	private String show_resultsInOneRow;
	private String show_procType;
	private String show_procName;
	private String show_procStatus;
	private String show_procDescr;
	private String show_procInitiator;
	private String show_procStart;
	private String show_procFinish;
	private String show_realizationPercent;

	/**
	 * This sets the process text filters and useProcessValues to "" so an unsubmitted field reads
	 * as empty, not null. procStart, procFinish and their 2 variants are left null.
	 */
	public TaskBeanForm() {
		this.useProcessValues = "";
		this.procType = "";
		this.procName = "";
		this.procStatus = "";
		this.procDescr = "";
		this.procInitiator = "";
		this.resultsInOneRow = "";
	}

	/**
	 * This returns null, so the dates and percent are not checked and may hold any text.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}

	/**
	 * This is empty, so the "" defaults apply only to a new instance and are not restored on
	 * reuse.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * @return the taskName
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @return the taskStatus
	 */
	public String getTaskStatus() {
		return taskStatus;
	}

	/**
	 * @return the taskUser
	 */
	public String getTaskUser() {
		return taskUser;
	}

	/**
	 * @return the taskStart
	 */
	public String getTaskStart() {
		return taskStart;
	}

	/**
	 * @return the taskFinish
	 */
	public String getTaskFinish() {
		return taskFinish;
	}

	/**
	 * @return the taskStart2
	 */
	public String getTaskStart2() {
		return taskStart2;
	}

	/**
	 * @return the taskFinish2
	 */
	public String getTaskFinish2() {
		return taskFinish2;
	}

	/**
	 * @return the taskDadline
	 */
	public String getTaskDadline() {
		return taskDadline;
	}

	public String getUseProcessValues() {
		return useProcessValues;
	}

	public String getUseTaskValues() {
		return useTaskValues;
	}

	public String getOnlyActiveTask() {
		return onlyActiveTask;
	}

	public String getOnlyLoggedUserTask() {
		return onlyLoggedUserTask;
	}

	public String getTaskDeadlineName() {
		return taskDeadlineName;
	}

	/**
	 * @return the resultsInOneRow
	 */
	public String getResultsInOneRow() {
		return resultsInOneRow;
	}

	/**
	 * @return the procType
	 */
	public String getProcType() {
		return procType;
	}

	/**
	 * @return the procName
	 */
	public String getProcName() {
		return procName;
	}

	/**
	 * @return the procStatus
	 */
	public String getProcStatus() {
		return procStatus;
	}

	/**
	 * @return the procDescr
	 */
	public String getProcDescr() {
		return procDescr;
	}

	/**
	 * @return the procInitiator
	 */
	public String getProcInitiator() {
		return procInitiator;
	}

	/**
	 * @return the procStart
	 */
	public String getProcStart() {
		return procStart;
	}

	/**
	 * @return the procFinish
	 */
	public String getProcFinish() {
		return procFinish;
	}

	/**
	 * @return the procStart2
	 */
	public String getProcStart2() {
		return procStart2;
	}

	/**
	 * @return the procFinish2
	 */
	public String getProcFinish2() {
		return procFinish2;
	}

	/**
	 * @return the realizationPercent
	 */
	public String getRealizationPercent() {
		return realizationPercent;
	}

	/**
	 * @return the show_taskName
	 */
	public String getShow_taskName() {
		return show_taskName;
	}

	/**
	 * @return the show_taskStatus
	 */
	public String getShow_taskStatus() {
		return show_taskStatus;
	}

	/**
	 * @return the show_taskUser
	 */
	public String getShow_taskUser() {
		return show_taskUser;
	}

	/**
	 * @return the show_taskStart
	 */
	public String getShow_taskStart() {
		return show_taskStart;
	}

	/**
	 * @return the show_taskFinish
	 */
	public String getShow_taskFinish() {
		return show_taskFinish;
	}

	/**
	 * @return the show_taskDeadline
	 */
	public String getShow_taskDeadline() {
		return show_taskDeadline;
	}

	public String getShow_taskDeadlineName() {
		return show_taskDeadlineName;
	}

	/**
	 * @return the show_resultsInOneRow
	 */
	public String getShow_resultsInOneRow() {
		return show_resultsInOneRow;
	}

	/**
	 * @return the show_procType
	 */
	public String getShow_procType() {
		return show_procType;
	}

	/**
	 * @return the show_procName
	 */
	public String getShow_procName() {
		return show_procName;
	}

	/**
	 * @return the show_procStatus
	 */
	public String getShow_procStatus() {
		return show_procStatus;
	}

	/**
	 * @return the show_procDescr
	 */
	public String getShow_procDescr() {
		return show_procDescr;
	}

	/**
	 * @return the show_procInitiator
	 */
	public String getShow_procInitiator() {
		return show_procInitiator;
	}

	/**
	 * @return the show_procStart
	 */
	public String getShow_procStart() {
		return show_procStart;
	}

	/**
	 * @return the show_procFinish
	 */
	public String getShow_procFinish() {
		return show_procFinish;
	}

	/**
	 * @return the show_realizationPercent
	 */
	public String getShow_realizationPercent() {
		return show_realizationPercent;
	}

	/**
	 * @param taskName the taskName to set
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @param taskStatus the taskStatus to set
	 */
	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	/**
	 * @param taskUser the taskUser to set
	 */
	public void setTaskUser(String taskUser) {
		this.taskUser = taskUser;
	}

	/**
	 * @param taskStart the taskStart to set
	 */
	public void setTaskStart(String taskStart) {
		this.taskStart = taskStart;
	}

	/**
	 * @param taskFinish the taskFinish to set
	 */
	public void setTaskFinish(String taskFinish) {
		this.taskFinish = taskFinish;
	}

	/**
	 * @param taskStart2 the taskStart2 to set
	 */
	public void setTaskStart2(String taskStart2) {
		this.taskStart2 = taskStart2;
	}

	/**
	 * @param taskFinish2 the taskFinish2 to set
	 */
	public void setTaskFinish2(String taskFinish2) {
		this.taskFinish2 = taskFinish2;
	}

	/**
	 * @param taskDadline the taskDadline to set
	 */
	public void setTaskDadline(String taskDadline) {
		this.taskDadline = taskDadline;
	}

	/**
	 * @param useProcessValues the useProcessValues to set
	 */
	public void setUseProcessValues(String useProcessValues) {
		this.useProcessValues = useProcessValues;
	}

	/**
	 * @param useTaskValues the useTaskValues to set
	 */
	public void setUseTaskValues(String useTaskValues) {
		this.useTaskValues = useTaskValues;
	}

	/**
	 * @param onlyActiveTask the onlyActiveTask to set
	 */
	public void setOnlyActiveTask(String onlyActiveTask) {
		this.onlyActiveTask = onlyActiveTask;
	}

	/**
	 * @param onlyLoggedUserTask the onlyLoggedUserTask to set
	 */
	public void setOnlyLoggedUserTask(String onlyLoggedUserTask) {
		this.onlyLoggedUserTask = onlyLoggedUserTask;
	}

	/**
	 * @param taskDeadlineName the taskDeadlineName to set
	 */
	public void setTaskDeadlineName(String taskDeadlineName) {
		this.taskDeadlineName = taskDeadlineName;
	}

	/**
	 * @param resultsInOneRow the resultsInOneRow to set
	 */
	public void setResultsInOneRow(String resultsInOneRow) {
		this.resultsInOneRow = resultsInOneRow;
	}

	/**
	 * @param procType the procType to set
	 */
	public void setProcType(String procType) {
		this.procType = procType;
	}

	/**
	 * @param procName the procName to set
	 */
	public void setProcName(String procName) {
		this.procName = procName;
	}

	/**
	 * @param procStatus the procStatus to set
	 */
	public void setProcStatus(String procStatus) {
		this.procStatus = procStatus;
	}

	/**
	 * @param procDescr the procDescr to set
	 */
	public void setProcDescr(String procDescr) {
		this.procDescr = procDescr;
	}

	/**
	 * @param procInitiator the procInitiator to set
	 */
	public void setProcInitiator(String procInitiator) {
		this.procInitiator = procInitiator;
	}

	/**
	 * @param procStart the procStart to set
	 */
	public void setProcStart(String procStart) {
		this.procStart = procStart;
	}

	/**
	 * @param procFinish the procFinish to set
	 */
	public void setProcFinish(String procFinish) {
		this.procFinish = procFinish;
	}

	/**
	 * @param procStart2 the procStart2 to set
	 */
	public void setProcStart2(String procStart2) {
		this.procStart2 = procStart2;
	}

	/**
	 * @param procFinish2 the procFinish2 to set
	 */
	public void setProcFinish2(String procFinish2) {
		this.procFinish2 = procFinish2;
	}

	/**
	 * @param realizationPercent the realizationPercent to set
	 */
	public void setRealizationPercent(String realizationPercent) {
		this.realizationPercent = realizationPercent;
	}

	/**
	 * @param show_taskName the show_taskName to set
	 */
	public void setShow_taskName(String show_taskName) {
		this.show_taskName = show_taskName;
	}

	/**
	 * @param show_taskStatus the show_taskStatus to set
	 */
	public void setShow_taskStatus(String show_taskStatus) {
		this.show_taskStatus = show_taskStatus;
	}

	/**
	 * @param show_taskUser the show_taskUser to set
	 */
	public void setShow_taskUser(String show_taskUser) {
		this.show_taskUser = show_taskUser;
	}

	/**
	 * @param show_taskStart the show_taskStart to set
	 */
	public void setShow_taskStart(String show_taskStart) {
		this.show_taskStart = show_taskStart;
	}

	/**
	 * @param show_taskFinish the show_taskFinish to set
	 */
	public void setShow_taskFinish(String show_taskFinish) {
		this.show_taskFinish = show_taskFinish;
	}

	/**
	 * @param show_taskDeadline the show_taskDeadline to set
	 */
	public void setShow_taskDeadline(String show_taskDeadline) {
		this.show_taskDeadline = show_taskDeadline;
	}

	/**
	 * @param show_taskDeadlineName the show_taskDeadlineName to set
	 */
	public void setShow_taskDeadlineName(String show_taskDeadlineName) {
		this.show_taskDeadlineName = show_taskDeadlineName;
	}

	/**
	 * @param show_resultsInOneRow the show_resultsInOneRow to set
	 */
	public void setShow_resultsInOneRow(String show_resultsInOneRow) {
		this.show_resultsInOneRow = show_resultsInOneRow;
	}

	/**
	 * @param show_procType the show_procType to set
	 */
	public void setShow_procType(String show_procType) {
		this.show_procType = show_procType;
	}

	/**
	 * @param show_procName the show_procName to set
	 */
	public void setShow_procName(String show_procName) {
		this.show_procName = show_procName;
	}

	/**
	 * @param show_procStatus the show_procStatus to set
	 */
	public void setShow_procStatus(String show_procStatus) {
		this.show_procStatus = show_procStatus;
	}

	/**
	 * @param show_procDescr the show_procDescr to set
	 */
	public void setShow_procDescr(String show_procDescr) {
		this.show_procDescr = show_procDescr;
	}

	/**
	 * @param show_procInitiator the show_procInitiator to set
	 */
	public void setShow_procInitiator(String show_procInitiator) {
		this.show_procInitiator = show_procInitiator;
	}

	/**
	 * @param show_procStart the show_procStart to set
	 */
	public void setShow_procStart(String show_procStart) {
		this.show_procStart = show_procStart;
	}

	/**
	 * @param show_procFinish the show_procFinish to set
	 */
	public void setShow_procFinish(String show_procFinish) {
		this.show_procFinish = show_procFinish;
	}

	/**
	 * @param show_realizationPercent the show_realizationPercent to set
	 */
	public void setShow_realizationPercent(String show_realizationPercent) {
		this.show_realizationPercent = show_realizationPercent;
	}
}

/*
 * Groups StatsVariable entries, one per user, under a task name and takes the process name from
 * the first entry.
 */
package com.talrarex.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TaskList {

	public static Logger log = Logger.getLogger(TaskList.class);

	String sTaskName;
	/**
	 * This is a raw list; getProcName casts its first element to StatsVariable, so adding any
	 * other type fails there with a ClassCastException.
	 */
	ArrayList aUserViewList;

	public TaskList(String sName) {
		sTaskName = sName;
		aUserViewList = new ArrayList();
	}

	public String getSTaskName() {
		return sTaskName;
	}

	public void setSTaskName(String sTaskName) {
		this.sTaskName = sTaskName;
	}

	public void AddUserStat(StatsVariable asTaskStats) {
		aUserViewList.add(asTaskStats);
	}

	/**
	 * Returns the field itself, so callers that change the list change this object's contents.
	 */
	public ArrayList getAUserViewList() {
		return aUserViewList;
	}

	public String getProcName() {
		log.info("getProcName");
		// An empty list gives "" instead of a process name.
		if (aUserViewList.size() > 0) {
			StatsVariable asTaskStats = (StatsVariable) aUserViewList.get(0);
			return asTaskStats.getM_sProcessName();
		}
		return "";
	}
}

/*
 * Plain holder for statistics about one process, task and user: counts of closed, open and all
 * items, times both as floats and as preformatted strings, raw long durations with a count of
 * nonzero durations, and a date. Nothing here computes or checks these values; callers fill them
 * through the setters. getM_sProcessName writes an info log entry on each call.
 */
package com.talrarex.util;

import java.util.Date;

import org.apache.log4j.Logger;

public class StatsVariable {

	/**
	 * This one logger is public and static, so it is shared by every instance.
	 */
	public static Logger log = Logger.getLogger(StatsVariable.class);

	private int m_iCloseCnt;
	private int m_iOpenCnt;
	private int m_iAllCnt;
	private String m_sProcessName;
	private String m_sTaskName;
	private String m_sUserName;
	private float m_fAvgTime;
	private float m_fMaxTime;
	private float m_fMinTime;
	private float m_fTotalTime;
	private String m_sAvgTime;
	private String m_sMaxTime;
	private String m_sMinTime;
	private String m_sTotalTime;
	/**
	 * These four have no access modifier, so code in the same package can read and write them
	 * directly as well as through the accessors.
	 */
	int iNoZeroDurationCnt;
	long lDuration;
	long lMaxDuration;
	long lMinDuration;
	private Date m_dDate;
	
	/**
	 * The string fields start as empty text rather than null, and the number fields start at zero;
	 * m_dDate stays null until it is set.
	 */
	public StatsVariable() {
		m_iCloseCnt = 0;
		m_iOpenCnt = 0;
		m_iAllCnt = 0;
		m_sProcessName = "";
		m_sTaskName = "";
		m_sUserName = "";
		m_fAvgTime = 0;
		m_fMaxTime = 0;
		m_fMinTime = 0;
		m_fTotalTime = 0;
		m_sAvgTime = "";
		m_sMaxTime = "";
		m_sMinTime = "";
		m_sTotalTime = "";
		
		iNoZeroDurationCnt = 0;
		lDuration = 0;
		lMaxDuration = 0;
		// Both the minimum and the maximum duration start at 0, and nothing here changes them
		// except their setters.
		lMinDuration = 0;
		m_dDate = null;
	}

	public Date getM_dDate() {
		return m_dDate;
	}

	public void setM_dDate(Date m_dDate) {
		this.m_dDate = m_dDate;
	}

	public float getM_fAvgTime() {
		return m_fAvgTime;
	}

	public void setM_fAvgTime(float m_fAvgTime) {
		this.m_fAvgTime = m_fAvgTime;
	}

	public float getM_fMaxTime() {
		return m_fMaxTime;
	}

	public void setM_fMaxTime(float m_fMaxTime) {
		this.m_fMaxTime = m_fMaxTime;
	}

	public float getM_fMinTime() {
		return m_fMinTime;
	}

	public void setM_fMinTime(float m_fMinTime) {
		this.m_fMinTime = m_fMinTime;
	}

	public float getM_fTotalTime() {
		return m_fTotalTime;
	}

	public void setM_fTotalTime(float m_fTotalTime) {
		this.m_fTotalTime = m_fTotalTime;
	}

	public int getM_iAllCnt() {
		return m_iAllCnt;
	}

	public void setM_iAllCnt(int m_iAllCnt) {
		this.m_iAllCnt = m_iAllCnt;
	}

	public int getM_iCloseCnt() {
		return m_iCloseCnt;
	}

	public void setM_iCloseCnt(int m_iCloseCnt) {
		this.m_iCloseCnt = m_iCloseCnt;
	}

	public int getM_iOpenCnt() {
		return m_iOpenCnt;
	}

	public void setM_iOpenCnt(int m_iOpenCnt) {
		this.m_iOpenCnt = m_iOpenCnt;
	}

	public String getM_sProcessName() {
		// Each call logs at info level, so TaskList.getProcName, which logs its own line first,
		// writes two entries per call.
		log.info("getM_sProcessName");
		return m_sProcessName;
	}

	public void setM_sProcessName(String m_sProcessName) {
		this.m_sProcessName = m_sProcessName;
	}

	public String getM_sTaskName() {
		return m_sTaskName;
	}

	public void setM_sTaskName(String m_sTaskName) {
		this.m_sTaskName = m_sTaskName;
	}

	public String getM_sAvgTime() {
		return m_sAvgTime;
	}

	public void setM_sAvgTime(String m_sAvgTime) {
		this.m_sAvgTime = m_sAvgTime;
	}

	public String getM_sMaxTime() {
		return m_sMaxTime;
	}

	public void setM_sMaxTime(String m_sMaxTime) {
		this.m_sMaxTime = m_sMaxTime;
	}

	public String getM_sMinTime() {
		return m_sMinTime;
	}

	public void setM_sMinTime(String m_sMinTime) {
		this.m_sMinTime = m_sMinTime;
	}

	public String getM_sTotalTime() {
		return m_sTotalTime;
	}

	public void setM_sTotalTime(String m_sTotalTime) {
		this.m_sTotalTime = m_sTotalTime;
	}

	public String getM_sUserName() {
		return m_sUserName;
	}

	public void setM_sUserName(String m_sUserName) {
		this.m_sUserName = m_sUserName;
	}

	/**
	 * Under JavaBeans naming, a name whose first two letters are capitals keeps its case, so these
	 * properties are "INoZeroDurationCnt", "LMaxDuration", "LMinDuration" and "LDuration", while
	 * getM_dDate gives "m_dDate".
	 */
	public int getINoZeroDurationCnt() {
		return iNoZeroDurationCnt;
	}

	public void setINoZeroDurationCnt(int iNoZeroDurationCnt) {
		this.iNoZeroDurationCnt = iNoZeroDurationCnt;
	}

	public long getLMaxDuration() {
		return lMaxDuration;
	}

	public void setLMaxDuration(long lMaxDuration) {
		this.lMaxDuration = lMaxDuration;
	}

	public long getLMinDuration() {
		return lMinDuration;
	}

	public void setLMinDuration(long lMinDuration) {
		this.lMinDuration = lMinDuration;
	}

	public long getLDuration() {
		return lDuration;
	}

	public void setLDuration(long lDuration) {
		this.lDuration = lDuration;
	}	
	 
	
}

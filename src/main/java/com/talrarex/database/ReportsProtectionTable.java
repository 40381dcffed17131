/*
 * Record linking a report to the user or group that may access it, with isGroup kept as text.
 * getIsGroupView turns that text into an HTML icon for display.
 */
package com.talrarex.database;

public class ReportsProtectionTable
{
	private Long id;
	private String reportId;
	private String shareUserId;
	private String isGroup;
	
	public ReportsProtectionTable() {
		super();
	}
	public ReportsProtectionTable(String reportId, String shareUserId,
			String isGroup) {
		super();
		this.reportId = reportId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getShareUserId() {
		return shareUserId;
	}
	public void setShareUserId(String shareUserId) {
		this.shareUserId = shareUserId;
	}
	public String getIsGroup() {
		return isGroup;
	}
	public String getIsGroupView()
	{
		// Only the exact string "true" gives the check icon; null, "TRUE" or "false" all give the
		// cross icon.
		if(isGroup!=null && isGroup.compareTo("true")==0)
			return "<div id=\"img\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
		else
			return "<div id=\"img\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
	}
	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}
	
}

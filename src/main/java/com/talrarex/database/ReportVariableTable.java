package com.talrarex.database;

import com.talrarex.struts.form.ReportVariableForm;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved variable (column) of a report: label, sorting and place, and whether it is shown,
 * grouped by and aggregated (flags "on" when set). reportid is the report's id as text.
 */
@Getter
@Setter
@NoArgsConstructor
public class ReportVariableTable {

    private Long id;
    private String reportid;
    private String name;
    private String viewname;
    private String sortType;
    private String position;
    private String active;
    private String grouped;
    private String sum;
    private String avg;
    private String min;
    private String max;
    private String count;

    /**
     * The variable edited in the form, for the report of the given id.
     */
    public ReportVariableTable(ReportVariableForm form, String reportId) {
        this.reportid = reportId;
        this.name = form.getName();
        this.viewname = form.getViewname();
        this.sortType = form.getSortType();
        this.position = form.getPosition();
        this.active = form.getActive();
        this.grouped = form.getGrouped();
        this.sum = form.getSum();
        this.avg = form.getAvg();
        this.min = form.getMin();
        this.max = form.getMax();
        this.count = form.getCount();
    }
}

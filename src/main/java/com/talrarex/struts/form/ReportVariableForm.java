package com.talrarex.struts.form;

import com.talrarex.database.ReportVariableTable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One variable (column) of a report in the report editor: its label, whether it is shown,
 * grouped by and aggregated (flags "on" when set), its sorting and place, and the filter values.
 */
@Getter
@Setter
@NoArgsConstructor
public class ReportVariableForm {

    private String name;
    private String viewname;
    private String active;
    private String grouped;
    /**
     * sum, avg, min, max and count are separate aggregate flags, each "on" when set.
     */
    private String sum;
    private String avg;
    private String min;
    private String max;
    private String count;
    /** lower bound or pattern of the filter */
    private String value;
    /** upper bound of the filter */
    private String value2;
    private String position;
    /** "asc", "desc" or empty */
    private String sortType;

    /**
     * The variable as saved with its report.
     */
    public ReportVariableForm(ReportVariableTable table) {
        // The filter values value and value2 are not taken from the saved variable and stay null.
        this.name = table.getName();
        this.viewname = table.getViewname();
        this.sortType = table.getSortType();
        this.position = table.getPosition();
        this.active = table.getActive();
        this.grouped = table.getGrouped();
        this.sum = table.getSum();
        this.avg = table.getAvg();
        this.min = table.getMin();
        this.max = table.getMax();
        this.count = table.getCount();
    }

    /**
     * The filter values, position and sortType stay null here.
     */
    public ReportVariableForm(String name, String viewname, String active, String grouped, String sum, String avg,
            String min, String max, String count) {
        this.name = name;
        this.viewname = viewname;
        this.active = active;
        this.grouped = grouped;
        this.sum = sum;
        this.avg = avg;
        this.min = min;
        this.max = max;
        this.count = count;
    }
}

package com.valdador.pwfl.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A variable (column) of a report: label, sorting and place, and whether it is shown, grouped by
 * and aggregated (flags "on" when set).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportVariableTableWrapper {

    private Long id;
    /** the report's id as text */
    private String reportid;
    private String name;
    private String viewname;
    private String sortType;
    private String position;
    /**
     * active says whether the column is shown; grouped, sum, avg, min, max and count each hold
     * "on" when they apply.
     */
    private String active;
    private String grouped;
    private String sum;
    private String avg;
    private String min;
    private String max;
    private String count;
}

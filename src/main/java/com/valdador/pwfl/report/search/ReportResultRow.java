package com.valdador.pwfl.report.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One row of a report's results: its values in the order of the columns.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportResultRow {

    /**
     * Holds the values in the same order and number as the columns of ReportResults.
     */
    private List<ReportResultValue> values;
}

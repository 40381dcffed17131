package com.valdador.pwfl.report.search;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The results of a report: the labels of its columns and its rows with their number.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportResults {

    private List<String> columns;
    /**
     * The rows, with their total, in the same form as a page of search results.
     */
    private CountedResult<ReportResultRow> rows;
}

package com.valdador.pwfl.report.search;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One value of a report's row, as shown.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ReportResultValue {

    /**
     * Held as text, whatever the type of the column.
     */
    private String value;
}

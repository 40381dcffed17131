package com.valdador.pwfl.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A report's definition: the view it is made on, its texts, owner and type (sql, view, jasper).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportsTableWrapper {

    private Long id;
    private Long viewId;
    private String name;
    private String description;
    /** the owner */
    private String userName;
    /**
     * One of sql, view or jasper; reportDefinitionPath is used only by a jasper report.
     */
    private String reportType;
    /** the definition file of a jasper report */
    private String reportDefinitionPath;
}

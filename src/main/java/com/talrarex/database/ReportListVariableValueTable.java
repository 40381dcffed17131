package com.talrarex.database;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A value of the list of a report variable (variableId is the variable's id).
 */
@Getter
@Setter
@NoArgsConstructor
public class ReportListVariableValueTable {

    private Long id;
    private Long variableId;
    private String value;
}

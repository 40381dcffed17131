package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * One named setting (such as the path of an e-mail template) of a process definition, or of one
 * of its activity definitions; taskTypeName is empty for a setting of the process definition.
 */
@Getter
@Setter
public class ProcessDataEntry {

    private Long id;
    private String processTypeName;
    /**
     * Empty, never null, for a setting of the process definition itself; ProcessDataService stores
     * null as "".
     */
    private String taskTypeName;
    private String fieldName;
    private String fieldValue;
}

package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * A process definition of one loaded package version, as the engine keeps it in its
 * processdefinitions table (read only).
 */
@Getter
@Setter
public class ProcessDefinition {

    /**
     * The engine's object id; processes.processdefinition refers to it.
     */
    private Long objectId;
    private String processDefinitionId;
}

package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * A process instance as the engine keeps it in its processes table (read only), with the
 * definition it runs on.
 */
@Getter
@Setter
public class ProcessEntity {

    private Long objectId;
    /**
     * The engine's process id that getProcess looks up, not objectId.
     */
    private String processId;
    private ProcessDefinition processDefinition;
}

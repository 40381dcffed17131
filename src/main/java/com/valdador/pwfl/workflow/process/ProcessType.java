package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A kind of process: a process definition of a loaded XPDL package, with its name.
 */
@Getter
@AllArgsConstructor
public class ProcessType {

    /**
     * The process definition's id, each once in getAllProcessTypes' results.
     */
    private final String processDefId;
    private final String packageId;
    private final String name;
}

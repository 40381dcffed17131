// Stand-in for the workflow engine's (Enhydra Shark) XPDL WorkflowProcesses: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

/**
 * The process definitions of a package.
 */
public class WorkflowProcesses extends XMLCollection<WorkflowProcess> {

    WorkflowProcesses(Element pkg, DataFields packageDataFields) {
        super(child(pkg, "WorkflowProcesses"));
        for (Element process : children(child(pkg, "WorkflowProcesses"), "WorkflowProcess")) {
            add(new WorkflowProcess(process, packageDataFields));
        }
    }
}

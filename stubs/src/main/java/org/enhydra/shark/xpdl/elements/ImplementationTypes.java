// Stand-in for the workflow engine's (Enhydra Shark) XPDL choice of implementations: the members the project calls, plus what the engine reads.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * The implementation chosen inside an activity's Implementation element (No, Tool or SubFlow).
 */
public class ImplementationTypes extends XMLElement {

    private final SubFlow subFlow;
    private final Tool tool;

    ImplementationTypes(Element implementation) {
        super(implementation);
        this.subFlow = new SubFlow(child(implementation, "SubFlow"));
        this.tool = new Tool(child(implementation, "Tool"));
    }

    public SubFlow getSubFlow() {
        return subFlow;
    }

    /** The first Tool of the implementation (Id "" when the activity is no tool activity). */
    public Tool getTool() {
        return tool;
    }
}

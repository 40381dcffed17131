// Stand-in for the workflow engine's (Enhydra Shark) XPDL choice of implementations: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * The implementation chosen inside an activity's Implementation element (No, Tool or SubFlow).
 */
public class ImplementationTypes extends XMLElement {

    private final SubFlow subFlow;

    ImplementationTypes(Element implementation) {
        super(implementation);
        this.subFlow = new SubFlow(child(implementation, "SubFlow"));
    }

    public SubFlow getSubFlow() {
        return subFlow;
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) XPDL Implementation: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * The Implementation element of an activity (empty for route and block activities).
 */
public class Implementation extends XMLElement {

    private final ImplementationTypes implementationTypes;

    Implementation(Element element) {
        super(element);
        this.implementationTypes = new ImplementationTypes(element);
    }

    public ImplementationTypes getImplementationTypes() {
        return implementationTypes;
    }
}

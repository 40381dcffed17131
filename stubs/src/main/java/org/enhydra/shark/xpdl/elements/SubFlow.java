// Stand-in for the workflow engine's (Enhydra Shark) XPDL SubFlow: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * The SubFlow implementation of an activity: the Id of the process it calls ("" when the activity
 * is no subflow).
 */
public class SubFlow extends XMLElement {

    private final String id;

    SubFlow(Element element) {
        super(element);
        this.id = attribute(element, "Id");
    }

    public String getId() {
        return id;
    }
}

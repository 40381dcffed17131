// Stand-in for the workflow engine's (Enhydra Shark) XPDL ExtendedAttribute: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * One ExtendedAttribute: its Name and Value attributes.
 */
public class ExtendedAttribute extends XMLElement {

    private final String name;
    private final String value;

    ExtendedAttribute(Element element) {
        super(element);
        this.name = attribute(element, "Name");
        this.value = attribute(element, "Value");
    }

    public String getName() {
        return name;
    }

    public String getVValue() {
        return value;
    }
}

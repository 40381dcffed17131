// Stand-in for the workflow engine's (Enhydra Shark) XPDL BasicType: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * The BasicType of a data type: its Type attribute (STRING, INTEGER, FLOAT, BOOLEAN, DATETIME,
 * PERFORMER, REFERENCE); "" when the data type is not a basic type.
 */
public class BasicType extends XMLElement {

    private final String type;

    BasicType(Element element) {
        super(element);
        this.type = attribute(element, "Type");
    }

    public String getType() {
        return type;
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) XPDL ExtendedAttributes: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

/**
 * The ExtendedAttributes of a package element, in document order; several may share a name.
 */
public class ExtendedAttributes extends XMLCollection<ExtendedAttribute> {

    /** Reads the ExtendedAttributes child of the given element (none when it is missing). */
    ExtendedAttributes(Element owner) {
        super(child(owner, "ExtendedAttributes"));
        for (Element attribute : children(child(owner, "ExtendedAttributes"), "ExtendedAttribute")) {
            add(new ExtendedAttribute(attribute));
        }
    }

    public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
        for (ExtendedAttribute attribute : toElements()) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public boolean containsElement(String name) {
        return getFirstExtendedAttributeForName(name) != null;
    }
}

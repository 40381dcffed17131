// Stand-in for the workflow engine's (Enhydra Shark) XPDL Application: only what the engine reads.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * An Application of a package or a process, which tool activities name: the Mode (IN, OUT or
 * INOUT) of each of its FormalParameters, in order, and its extended attributes.
 */
public class Application extends XMLCollectionElement {

    private final List<String> formalParameterModes = new ArrayList<String>();
    private final ExtendedAttributes extendedAttributes;

    Application(Element element) {
        super(element);
        for (Element parameter : children(child(element, "FormalParameters"), "FormalParameter")) {
            formalParameterModes.add(attribute(parameter, "Mode"));
        }
        this.extendedAttributes = new ExtendedAttributes(element);
    }

    public List<String> getFormalParameterModes() {
        return new ArrayList<String>(formalParameterModes);
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}

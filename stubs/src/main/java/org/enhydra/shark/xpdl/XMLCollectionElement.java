// Stand-in for the workflow engine's (Enhydra Shark) XPDL element with an Id: only the members the project calls.
package org.enhydra.shark.xpdl;

import org.w3c.dom.Element;

/**
 * An XPDL element identified by its Id attribute within its collection (processes, activities,
 * data fields, participants).
 */
public abstract class XMLCollectionElement extends XMLElement {

    private final String id;

    protected XMLCollectionElement(Element element) {
        super(element);
        this.id = attribute(element, "Id");
    }

    public String getId() {
        return id;
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) XPDL Participant: the members the project calls, plus what the engine reads.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * One participant (role, human, system, ...) that activities name as performer.
 */
public class Participant extends XMLCollectionElement {

    private final String name;

    Participant(Element element) {
        super(element);
        this.name = attribute(element, "Name");
    }

    public String getName() {
        return name;
    }
}

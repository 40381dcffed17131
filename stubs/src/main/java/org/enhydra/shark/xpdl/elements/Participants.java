// Stand-in for the workflow engine's (Enhydra Shark) XPDL Participants: only what the engine reads.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

/**
 * The Participants of a package or a process.
 */
public class Participants extends XMLCollection<Participant> {

    /** Reads the Participants child of the given package or process element. */
    Participants(Element owner) {
        super(child(owner, "Participants"));
        for (Element participant : children(child(owner, "Participants"), "Participant")) {
            add(new Participant(participant));
        }
    }
}

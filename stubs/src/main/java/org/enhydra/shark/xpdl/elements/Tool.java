// Stand-in for the workflow engine's (Enhydra Shark) XPDL Tool: only what the engine reads.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * The Tool implementation of an activity: the Id of the Application it runs and the text of its
 * ActualParameters, in order.
 */
public class Tool extends XMLCollectionElement {

    private final List<String> actualParameters = new ArrayList<String>();

    Tool(Element element) {
        super(element);
        for (Element parameter : children(child(element, "ActualParameters"), "ActualParameter")) {
            actualParameters.add(text(parameter));
        }
    }

    public List<String> getActualParameters() {
        return new ArrayList<String>(actualParameters);
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) XPDL choice of activity kinds: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;
import org.w3c.dom.Element;

/**
 * What an activity is: a route, an implementation, or a block activity.
 */
public class ActivityTypes extends XMLElement {

    private final Implementation implementation;

    ActivityTypes(Element activity) {
        super(activity);
        // Only Implementation is read here; the library also models the Route and BlockActivity
        // choices.
        this.implementation = new Implementation(child(activity, "Implementation"));
    }

    public Implementation getImplementation() {
        return implementation;
    }
}

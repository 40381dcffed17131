// Stand-in for the workflow engine's (Enhydra Shark) XPDL ActivitySet: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

/**
 * One activity set of a process (the body of a block activity): the activities it holds.
 */
public class ActivitySet extends XMLCollection<Activity> {

    ActivitySet(Element element) {
        super(element);
        for (Element activity : children(child(element, "Activities"), "Activity")) {
            add(new Activity(activity));
        }
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) XPDL Activities: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

/**
 * The Activities of a process or of an activity set.
 */
public class Activities extends XMLCollection<Activity> {

    /** Reads the Activities child of the given process or activity set element. */
    Activities(Element owner) {
        super(child(owner, "Activities"));
        for (Element activity : children(child(owner, "Activities"), "Activity")) {
            add(new Activity(activity));
        }
    }

    /** A new, empty list of activities of the given process. */
    public Activities(WorkflowProcess process) {
        super(null);
    }

    public Activity getActivity(String id) {
        for (Activity activity : toElements()) {
            if (activity.getId().equals(id)) {
                return activity;
            }
        }
        return null;
    }
}

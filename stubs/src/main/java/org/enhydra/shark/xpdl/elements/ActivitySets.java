// Stand-in for the workflow engine's (Enhydra Shark) XPDL ActivitySets: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.w3c.dom.Element;

/**
 * The ActivitySets of a process.
 */
public class ActivitySets extends XMLCollection<ActivitySet> {

    ActivitySets(Element process) {
        super(child(process, "ActivitySets"));
        for (Element activitySet : children(child(process, "ActivitySets"), "ActivitySet")) {
            add(new ActivitySet(activitySet));
        }
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) XPDL Activity: only the members the project calls.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * One activity of a process or an activity set.
 */
public class Activity extends XMLCollectionElement {

    // The activity kinds as getActivityType numbers them.
    private static final int ROUTE = 0;
    private static final int NO_IMPLEMENTATION = 1;
    private static final int TOOL = 2;
    private static final int SUBFLOW = 3;
    private static final int BLOCK = 4;

    private final String name;
    private final String performer;
    private final int activityType;
    private final ActivityTypes activityTypes;
    private final ExtendedAttributes extendedAttributes;

    Activity(Element element) {
        super(element);
        this.name = attribute(element, "Name");
        this.performer = text(child(element, "Performer"));
        this.activityType = typeOf(element);
        this.activityTypes = new ActivityTypes(element);
        this.extendedAttributes = new ExtendedAttributes(element);
    }

    private static int typeOf(Element element) {
        if (child(element, "Route") != null) {
            return ROUTE;
        }
        if (child(element, "BlockActivity") != null) {
            return BLOCK;
        }
        Element implementation = child(element, "Implementation");
        if (child(implementation, "Tool") != null) {
            return TOOL;
        }
        if (child(implementation, "SubFlow") != null) {
            return SUBFLOW;
        }
        return NO_IMPLEMENTATION;
    }

    public String getName() {
        return name;
    }

    /** The id of the participant that performs the activity, "" when it has none. */
    public String getPerformer() {
        return performer;
    }

    /** 0 route, 1 no implementation (manual), 2 tool, 3 subflow, 4 block activity. */
    public int getActivityType() {
        return activityType;
    }

    public ActivityTypes getActivityTypes() {
        return activityTypes;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) XPDL WorkflowProcess: the members the project calls, plus what the engine reads.
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * One process definition of a package: its activities, activity sets, variables, participants,
 * applications and extended attributes. Variables and applications of the package are visible in
 * the process too.
 */
public class WorkflowProcess extends XMLCollectionElement {

    private final String name;
    private final String description;
    private final Activities activities;
    private final ActivitySets activitySets;
    private final DataFields dataFields;
    private final DataFields packageDataFields;
    private final Participants participants;
    private final ExtendedAttributes extendedAttributes;
    private final List<Activity> startActivities = new ArrayList<Activity>();
    private final List<Application> applications = new ArrayList<Application>();

    WorkflowProcess(Element element, DataFields packageDataFields) {
        super(element);
        this.name = attribute(element, "Name");
        this.description = text(child(child(element, "ProcessHeader"), "Description"));
        this.activities = new Activities(element);
        this.activitySets = new ActivitySets(element);
        this.dataFields = new DataFields(element);
        this.packageDataFields = packageDataFields;
        this.participants = new Participants(element);
        this.extendedAttributes = new ExtendedAttributes(element);
        Set<String> reached = new HashSet<String>();
        for (Element transition : children(child(element, "Transitions"), "Transition")) {
            reached.add(attribute(transition, "To"));
        }
        for (Activity activity : activities.toElements()) {
            if (!reached.contains(activity.getId())) {
                startActivities.add(activity);
            }
        }
        // the process's own applications, then those of its package (WorkflowProcesses' parent)
        for (Element owner : new Element[] {element, (Element) element.getParentNode().getParentNode()}) {
            for (Element application : children(child(owner, "Applications"), "Application")) {
                applications.add(new Application(application));
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The description in the process header, or "". */
    public String getDescription() {
        return description;
    }

    public Activities getActivities() {
        return activities;
    }

    public ActivitySets getActivitySets() {
        return activitySets;
    }

    /** The activity with the given id, among the process's activities and its activity sets. */
    public Activity getActivity(String id) {
        Activity activity = activities.getActivity(id);
        for (int i = 0; activity == null && i < activitySets.size(); i++) {
            for (Activity candidate : activitySets.get(i).toElements()) {
                if (candidate.getId().equals(id)) {
                    activity = candidate;
                }
            }
        }
        return activity;
    }

    public DataFields getDataFields() {
        return dataFields;
    }

    /** The process's data field with the given id, else the package's, else null. */
    public DataField getDataField(String id) {
        DataField dataField = dataFields.getDataField(id);
        return dataField != null ? dataField : packageDataFields.getDataField(id);
    }

    /** Every variable the process sees by id: the package's data fields, then its own. */
    public Map<String, XMLCollectionElement> getAllVariables() {
        Map<String, XMLCollectionElement> variables = new LinkedHashMap<String, XMLCollectionElement>();
        for (DataField dataField : packageDataFields.toElements()) {
            variables.put(dataField.getId(), dataField);
        }
        for (DataField dataField : dataFields.toElements()) {
            variables.put(dataField.getId(), dataField);
        }
        return variables;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    /** The process's own participants; the engine reads them. */
    public Participants getParticipants() {
        return participants;
    }

    /** The process's application with the given id, else the package's, else null; the engine reads it. */
    public Application getApplication(String id) {
        for (Application application : applications) {
            if (application.getId().equals(id)) {
                return application;
            }
        }
        return null;
    }

    /** The activities no transition leads to, where an instance starts; the engine reads them. */
    public List<Activity> getStartActivities() {
        return new ArrayList<Activity>(startActivities);
    }
}

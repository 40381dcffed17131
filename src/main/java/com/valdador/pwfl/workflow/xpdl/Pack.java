package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ActivitySet;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The differences between a base and a new version of a package, built below the given root: a
 * node "PROCESS: id" for each process whose activities or variables differ, below it a node for
 * the activities and one for the variables (only those that differ), and below those one leaf
 * per element added, removed or changed, e.g. "Changed: accept 'Accept' (Performer: 'clerk' ->
 * 'manager')". Elements are matched by their ids; a process in one version only lists all its
 * elements as added or removed. The root gets no children when the versions do not differ.
 */
public class Pack {

    /** The XPDL names of the activity kinds, indexed by Activity.getActivityType(). */
    private static final String[] ACTIVITY_TYPES = { "Route", "No", "Tool", "SubFlow", "BlockActivity" };

    private final DifferencesNode<String> root;
    private final I18N messages;

    public Pack(Package basePackage, Package newPackage, DifferencesNode<String> root, I18N messages) {
        this.root = root;
        this.messages = messages;
        Map<String, WorkflowProcess> baseProcesses = processes(basePackage);
        Map<String, WorkflowProcess> newProcesses = processes(newPackage);
        // Processes come in base order first, then those that exist only in the new version, in
        // new order.
        List<String> processIds = new ArrayList<String>(baseProcesses.keySet());
        for (String processId : newProcesses.keySet()) {
            if (!baseProcesses.containsKey(processId)) {
                processIds.add(processId);
            }
        }
        for (String processId : processIds) {
            // One of the two processes is null when the id exists in only one version.
            compareProcess(processId, baseProcesses.get(processId), newProcesses.get(processId));
        }
    }

    public DifferencesNode<String> getRoot() {
        return root;
    }

    private void compareProcess(String processId, WorkflowProcess baseProcess, WorkflowProcess newProcess) {
        List<String> activityChanges = compare(activities(baseProcess), activities(newProcess));
        List<String> variableChanges = compare(variables(baseProcess), variables(newProcess));
        // An unchanged process gets no node, so the root stays childless when nothing differs.
        if (activityChanges.isEmpty() && variableChanges.isEmpty()) {
            return;
        }
        // The node is built only after changes are known, because building it already attaches it
        // to the root.
        DifferencesNode<String> processNode = new DifferencesNode<String>(root,
                messages.getString("Proces").toUpperCase() + ": " + processId);
        addGroup(processNode, messages.getString("Zadania"), activityChanges);
        addGroup(processNode, messages.getString("Zmienne"), variableChanges);
    }

    private static void addGroup(DifferencesNode<String> processNode, String name, List<String> changes) {
        if (!changes.isEmpty()) {
            DifferencesNode<String> group = new DifferencesNode<String>(processNode, name);
            for (String change : changes) {
                new DifferencesNode<String>(group, change);
            }
        }
    }

    /**
     * The changes from the base elements to the new ones: removed and changed elements in base
     * order, then added elements in new order.
     */
    private List<String> compare(Map<String, Element> baseElements, Map<String, Element> newElements) {
        List<String> changes = new ArrayList<String>();
        for (Element base : baseElements.values()) {
            Element changed = newElements.get(base.id);
            if (changed == null) {
                changes.add(messages.getString("Usunieto") + ": " + base);
            } else {
                List<String> details = new ArrayList<String>();
                for (Map.Entry<String, String> property : base.properties.entrySet()) {
                    String newValue = changed.properties.get(property.getKey());
                    // A property missing from the new element reads as null. Objects.equals lets
                    // null on either side compare without failing.
                    if (!Objects.equals(property.getValue(), newValue)) {
                        details.add(property.getKey() + ": '" + property.getValue() + "' -> '" + newValue + "'");
                    }
                }
                // The attributes compare as an ordered list of name=value strings, so a mere
                // reordering counts as a change. Only the fact of a change is reported.
                if (!base.extendedAttributes.equals(changed.extendedAttributes)) {
                    details.add("ExtendedAttributes");
                }
                if (!details.isEmpty()) {
                    // The changed element is shown with its new name.
                    changes.add(messages.getString("Zmieniono") + ": " + changed + " (" + String.join("; ", details) + ")");
                }
            }
        }
        for (Element added : newElements.values()) {
            if (!baseElements.containsKey(added.id)) {
                changes.add(messages.getString("Dodano") + ": " + added);
            }
        }
        return changes;
    }

    private static Map<String, WorkflowProcess> processes(Package pkg) {
        Map<String, WorkflowProcess> processes = new LinkedHashMap<String, WorkflowProcess>();
        for (WorkflowProcess process : pkg.getWorkflowProcesses().toElements()) {
            processes.put(process.getId(), process);
        }
        return processes;
    }

    /** The activities of the process and of its activity sets; none for a missing process. */
    private static Map<String, Element> activities(WorkflowProcess process) {
        Map<String, Element> activities = new LinkedHashMap<String, Element>();
        if (process == null) {
            return activities;
        }
        List<Activity> all = new ArrayList<Activity>(process.getActivities().toElements());
        for (ActivitySet activitySet : process.getActivitySets().toElements()) {
            // An activity whose id repeats one seen earlier replaces that entry's value. It keeps
            // the earlier position in the map.
            all.addAll(activitySet.toElements());
        }
        for (Activity activity : all) {
            Element element = new Element(activity.getId(), activity.getName(), activity.getExtendedAttributes());
            element.properties.put("Name", activity.getName());
            element.properties.put("Performer", activity.getPerformer());
            // An activity type outside 0 to 4 throws ArrayIndexOutOfBoundsException.
            element.properties.put("Type", ACTIVITY_TYPES[activity.getActivityType()]);
            activities.put(element.id, element);
        }
        return activities;
    }

    /** The variables the process sees (the package's and its own); none for a missing process. */
    private static Map<String, Element> variables(WorkflowProcess process) {
        Map<String, Element> variables = new LinkedHashMap<String, Element>();
        if (process == null) {
            return variables;
        }
        for (XMLCollectionElement variable : process.getAllVariables().values()) {
            // Every variable must be a DataField; any other kind throws ClassCastException.
            DataField dataField = (DataField) variable;
            Element element = new Element(dataField.getId(), dataField.getName(), dataField.getExtendedAttributes());
            element.properties.put("Name", dataField.getName());
            // Only the basic type is read, so the data type must be a basic one.
            element.properties.put("DataType", dataField.getDataType().getDataTypes().getBasicType().getType());
            element.properties.put("InitialValue", dataField.getInitialValue());
            variables.put(element.id, element);
        }
        return variables;
    }

    /** An activity or variable as compared: its id, name, properties and extended attributes. */
    private static class Element {

        final String id;
        final String name;
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final List<String> extendedAttributes = new ArrayList<String>();

        Element(String id, String name, ExtendedAttributes attributes) {
            this.id = id;
            this.name = name;
            // The attributes must not be null. Their order is kept, and that order matters to the
            // comparison in compare.
            for (ExtendedAttribute attribute : attributes.toElements()) {
                extendedAttributes.add(attribute.getName() + "=" + attribute.getVValue());
            }
        }

        @Override
        public String toString() {
            return id + " '" + name + "'";
        }
    }
}

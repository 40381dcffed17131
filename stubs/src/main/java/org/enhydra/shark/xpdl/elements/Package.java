// Stand-in for the workflow engine's (Enhydra Shark) XPDL Package: the members the project calls, plus what the engine reads.
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.w3c.dom.Element;

/**
 * One loaded version of an XPDL package: its id, the version the engine gave it, its process
 * definitions and its participants.
 */
public class Package extends XMLCollectionElement {

    private final String name;
    private final String internalVersion;
    private final WorkflowProcesses workflowProcesses;
    private final Participants participants;

    /**
     * Reads the package from the root element of its file.
     *
     * @throws IllegalArgumentException when the element is no XPDL Package with an Id
     */
    public Package(Element root, String internalVersion) {
        super(root);
        String localName = root.getLocalName() != null ? root.getLocalName() : root.getTagName();
        if (!"Package".equals(localName) || getId().isEmpty()) {
            throw new IllegalArgumentException("Not an XPDL package with an Id: <" + root.getTagName() + ">");
        }
        this.name = attribute(root, "Name");
        this.internalVersion = internalVersion;
        this.workflowProcesses = new WorkflowProcesses(root, new DataFields(root));
        this.participants = new Participants(root);
    }

    public String getName() {
        return name;
    }

    /** The version the engine gave this package when it was loaded, a number as a string. */
    public String getInternalVersion() {
        return internalVersion;
    }

    public WorkflowProcesses getWorkflowProcesses() {
        return workflowProcesses;
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        for (WorkflowProcess process : workflowProcesses.toElements()) {
            if (process.getId().equals(id)) {
                return process;
            }
        }
        return null;
    }

    /** The package-level participants; the engine reads them. */
    public Participants getParticipants() {
        return participants;
    }
}

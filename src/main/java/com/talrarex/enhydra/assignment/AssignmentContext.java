package com.talrarex.enhydra.assignment;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.util.Sneaky;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * What an assignment resolver is asked about: the activity instance being assigned, the engine
 * transaction it is made in, the role its performer maps to and the context of the activity before
 * it (null when there is none). Definition ids and the XPDL activity are read through the
 * transaction on first use.
 */
public class AssignmentContext {

    private final SharkTransaction sharkTransaction;
    private final String processId;
    private final String activityId;
    private final Role role;
    private final Map<String, Object> prevActivityContext;

    /**
     * Read lazily through the Shark transaction and cached. A null lookup result is looked up
     * again on the next call.
     */
    private String processDefinitionId;
    private String activityDefinitionId;
    private Activity activityDefinition;

    public AssignmentContext(SharkTransaction sharkTransaction, String processId, String activityId, Role role,
            Map<String, Object> prevActivityContext) {
        this.sharkTransaction = sharkTransaction;
        this.processId = processId;
        this.activityId = activityId;
        this.role = role;
        this.prevActivityContext = prevActivityContext;
    }

    public SharkTransaction getSharkTransaction() {
        return sharkTransaction;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getProcessDefinitionId() {
        if (processDefinitionId == null) {
            // The value is cached after the first non-null result. The first call needs
            // sharkTransaction to still be usable.
            processDefinitionId = Sneaky.throwing(() -> SharkFunctions.getProcessDefId(sharkTransaction, processId));
        }
        return processDefinitionId;
    }

    public String getActivityDefinitionId() {
        if (activityDefinitionId == null) {
            activityDefinitionId = Sneaky.throwing(
                    () -> SharkFunctions.getActivityDefId(sharkTransaction, processId, activityId));
        }
        return activityDefinitionId;
    }

    /** The activity's definition in the package version the process runs on. */
    public Activity getActivityDefinition() {
        if (activityDefinition == null) {
            // Looked up by process, not by definition id, so the definition comes from the package
            // version this process runs on.
            Package pkg = XpdlPackageManager.getInstance().getPackageByProcessId(sharkTransaction, processId);
            if (pkg == null) {
                throw new IllegalStateException("No package found for process [" + processId + "]");
            }
            // Both ids come through their caching getters, so each is looked up at most once once
            // it has been found.
            activityDefinition = pkg.getWorkflowProcess(getProcessDefinitionId()).getActivity(getActivityDefinitionId());
        }
        return activityDefinition;
    }

    public Role getRole() {
        return role;
    }

    public Map<String, Object> getPrevActivityContext() {
        return prevActivityContext;
    }

    @Override
    public String toString() {
        // Leaves out the transaction and the previous context. A null role prints as null.
        return "AssignmentContext [processId=" + processId + ", activityId=" + activityId + ", role="
                + (role == null ? null : role.getRoleId()) + "]";
    }
}

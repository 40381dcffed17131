package com.talrarex.util;

import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Shortcuts to the workflow engine: definition ids and contexts of process and activity
 * instances, their definitions, and the end of an engine transaction. The calls without a
 * transaction run in one of their own.
 */
public class SharkFunctions {

    private static final Logger log = Logger.getLogger(SharkFunctions.class);

    public static XpdlPackageManager getPackageManager() {
        return XpdlPackageManager.getInstance();
    }

    public static String getProcessDefId(SharkTransaction transaction, String procId) throws BaseException {
        return adminMisc().getProcessDefinitionId(transaction, procId);
    }

    public static String getProcessDefId(String procId) {
        // This runs in a transaction of its own, which it also ends.
        return TransactionWrapper.get().doInSharkTransaction(transaction -> getProcessDefId(transaction, procId));
    }

    public static String getActivityDefId(SharkTransaction transaction, String procId, String actId)
            throws BaseException {
        return adminMisc().getActivityDefinitionId(transaction, procId, actId);
    }

    /** The process instance, or null when there is none of that id. */
    public static WfProcess getWfProcess(SharkTransaction transaction, String procId) throws BaseException {
        return SharkUtils.getExecutionAdministration().getProcess(transaction, procId);
    }

    /** The process variables by id, in a map of the caller's own. */
    public static Map GetProcessContext(SharkTransaction transaction, WfProcess process) throws BaseException {
        // A copy, so callers may change it. Changes reach the process only through
        // SetProcessContext.
        return new HashMap<Object, Object>(process.process_context(transaction));
    }

    /** Writes the given process variables; the others keep their values. */
    public static void SetProcessContext(SharkTransaction transaction, WfProcess process, Map context)
            throws BaseException {
        // Pass only the changed variables; ReportGenerator passes DocIds alone.
        process.set_process_context(transaction, context);
    }

    /** Sets the activity's result: writes the given variables into its context. */
    public static void SetActivityResult(SharkTransaction transaction, WfActivity activity, Map result)
            throws BaseException {
        activity.set_result(transaction, result);
    }

    /** The activity's context (its variables) by id. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getActivityContext(String procId, String actId) {
        return TransactionWrapper.get().doInSharkTransaction(transaction -> {
            // A missing activity becomes a BaseException, so callers never get a null map.
            WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(transaction, procId, actId);
            if (activity == null) {
                throw new BaseException("Process " + procId + " has no activity " + actId);
            }
            // A copy, so the caller's changes do not touch the activity.
            return new HashMap<String, Object>(activity.process_context(transaction));
        });
    }

    /** The definition of the process in the newest package version that defines it, or null. */
    public static WorkflowProcess getWorkflowProcessByDefId(String procDefId) {
        Package pkg = getPackageManager().getPackageByProcessDefinitionId(procDefId);
        // Null when no loaded package defines the id.
        return pkg == null ? null : pkg.getWorkflowProcess(procDefId);
    }

    /** The definition the process instance runs on, or null when there is no such process. */
    public static WorkflowProcess getWorkflowProcessById(String procId) {
        return TransactionWrapper.get().doInSharkTransaction(transaction -> {
            Package pkg = getPackageManager().getPackageByProcessId(transaction, procId);
            // The package comes from the instance's own version, not the newest. A running process
            // keeps the definition it started on.
            return pkg == null ? null : pkg.getWorkflowProcess(getProcessDefId(transaction, procId));
        });
    }

    /**
     * Ends the use of an engine transaction: its connection is released, and what it did not
     * commit is lost. Failures are logged only, as this runs in finally blocks.
     */
    public static void ClearSharkTransaction(SharkTransaction transaction) {
        // Null is accepted, so finally blocks may call this when no transaction was obtained.
        if (transaction == null) {
            return;
        }
        try {
            // Nothing is committed here; commit before this call to keep changes.
            transaction.release();
        } catch (TransactionException e) {
            log.error("Cannot release the engine transaction", e);
        }
    }

    private static AdminMisc adminMisc() {
        // Looked up from the engine on each call.
        return Shark.getInstance().getAdminInterface().getAdminMisc();
    }
}

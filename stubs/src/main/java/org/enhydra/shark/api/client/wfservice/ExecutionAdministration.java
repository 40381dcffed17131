// Stand-in for the workflow engine's (Enhydra Shark) execution administration: only the members the project calls.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;

/**
 * Finds process and activity instances, users and assignments; null when there is none. The calls
 * without a transaction run in one of their own.
 */
public class ExecutionAdministration {

    public WfProcess getProcess(SharkTransaction t, String procId) throws BaseException {
        return EngineTables.value(t, "select 1 from processes where id = ?", procId) == null ? null : new WfProcess(procId);
    }

    public WfProcess getProcess(String procId) throws BaseException {
        return EngineTables.inOwnTransaction(t -> getProcess(t, procId));
    }

    public WfActivity getActivity(SharkTransaction t, String procId, String actId) throws BaseException {
        return EngineTables.value(t, "select 1 from activities where id = ? and processid = ?", actId, procId) == null
                ? null : new WfActivity(procId, actId);
    }

    public WfActivity getActivity(String procId, String actId) throws BaseException {
        return EngineTables.inOwnTransaction(t -> getActivity(t, procId, actId));
    }

    /** The user of that name, known as an engine user or as a resource. */
    public WfResource getResource(String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.value(t, "select 1 from usertable where userid = ?"
                + " union select 1 from resourcestable where username = ?", username, username) == null
                        ? null : new WfResource(username));
    }

    public WfAssignment getAssignment(String procId, String actId, String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.value(t, "select 1 from assignmentstable"
                + " where activityprocessid = ? and activityid = ? and resourceid = ?", procId, actId, username) == null
                        ? null : new WfAssignment(actId, username));
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) deadline administration: only the members the project calls.
package org.enhydra.shark.api.client.wfservice;

import java.util.List;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.common.DeadlineInfo;

/**
 * The deadlines of activity instances (deadlines table).
 */
public class DeadlineAdministration {

    /** The activity's deadlines, earliest first. */
    public DeadlineInfo[] getDeadlineInfo(SharkTransaction t, String procId, String actId) throws BaseException {
        if (EngineTables.value(t, "select 1 from activities where id = ? and processid = ?", actId, procId) == null) {
            throw new BaseException("Process " + procId + " has no activity " + actId);
        }
        List<Object[]> rows = EngineTables.rows(t, "select d.timelimit from deadlines d join activities a on a.oid = d.activity"
                + " where a.id = ? and a.processid = ? order by d.timelimit", actId, procId);
        DeadlineInfo[] deadlines = new DeadlineInfo[rows.size()];
        for (int i = 0; i < deadlines.length; i++) {
            deadlines[i] = new DeadlineInfo(EngineTables.toLong(rows.get(i)[0]));
        }
        return deadlines;
    }
}

// Stand-in for the workflow engine's (Enhydra Shark) miscellaneous administration: only the members the project calls.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/**
 * Facts about process and activity instances: definition ids, times, requester, and the extended
 * attributes of an activity's definition. Times are milliseconds since the epoch. The calls without
 * a transaction run in one of their own.
 */
public class AdminMisc {

    public String getProcessDefinitionId(SharkTransaction t, String procId) throws BaseException {
        return (String) processColumn(t, procId, "pd.processdefinitionid");
    }

    public String getActivityDefinitionId(SharkTransaction t, String procId, String actId) throws BaseException {
        return (String) activityColumn(t, procId, actId, "activitydefinitionid");
    }

    /** The extended attributes of the activity's definition: [i][0] the name, [i][1] the value. */
    public String[][] getActivitiesExtendedAttributeNameValuePairs(String procId, String actId) throws BaseException {
        return EngineTables.inOwnTransaction(t -> {
            String definitionId = getActivityDefinitionId(t, procId, actId);
            Activity activity = EngineTables.processDefinition(t, procId).getActivity(definitionId);
            if (activity == null) {
                throw new BaseException("The definition of process " + procId + " has no activity " + definitionId);
            }
            ExtendedAttributes attributes = activity.getExtendedAttributes();
            String[][] pairs = new String[attributes.size()][];
            for (int i = 0; i < pairs.length; i++) {
                ExtendedAttribute attribute = attributes.get(i);
                pairs[i] = new String[] {attribute.getName(), attribute.getVValue()};
            }
            return pairs;
        });
    }

    public long getProcessCreatedTime(SharkTransaction t, String procId) throws BaseException {
        return EngineTables.toLong(processColumn(t, procId, "p.created"));
    }

    public long getActivityCreatedTime(SharkTransaction t, String procId, String actId) throws BaseException {
        return EngineTables.toLong(activityColumn(t, procId, actId, "activated"));
    }

    public long getProcessCreatedTime(String procId) throws BaseException {
        return EngineTables.inOwnTransaction(t -> getProcessCreatedTime(t, procId));
    }

    public long getProcessStartedTime(String procId) throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.toLong(processColumn(t, procId, "p.started")));
    }

    /** When the process was closed. */
    public long getProcessFinishTime(String procId) throws BaseException {
        return EngineTables.inOwnTransaction(t -> {
            Object[] row = EngineTables.row(t, "select p.laststatetime, ps.keyvalue from processes p join processstates ps"
                    + " on ps.oid = p.state where p.id = ?", procId);
            if (row == null) {
                throw new BaseException("There is no process " + procId);
            }
            if (!((String) row[1]).startsWith("closed")) {
                throw new BaseException("Process " + procId + " is not finished: it is " + row[1]);
            }
            return EngineTables.toLong(row[0]);
        });
    }

    public String getProcessRequesterUsername(String procId) throws BaseException {
        return EngineTables.inOwnTransaction(t -> (String) processColumn(t, procId, "p.resourcerequesterid"));
    }

    private static Object processColumn(SharkTransaction t, String procId, String column) throws BaseException {
        Object[] row = EngineTables.row(t, "select " + column + " from processes p join processdefinitions pd"
                + " on pd.oid = p.processdefinition where p.id = ?", procId);
        if (row == null) {
            throw new BaseException("There is no process " + procId);
        }
        return row[0];
    }

    private static Object activityColumn(SharkTransaction t, String procId, String actId, String column)
            throws BaseException {
        Object[] row = EngineTables.row(t, "select " + column + " from activities where id = ? and processid = ?", actId,
                procId);
        if (row == null) {
            throw new BaseException("Process " + procId + " has no activity " + actId);
        }
        return row[0];
    }
}

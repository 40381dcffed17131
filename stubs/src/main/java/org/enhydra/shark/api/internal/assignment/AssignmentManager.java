// Stand-in for the workflow engine's (Enhydra Shark) assignment manager plug-in contract: only the members the project implements.
package org.enhydra.shark.api.internal.assignment;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/**
 * Decides who gets an activity when it becomes active. The engine creates the class named by the
 * property {@code AssignmentManagerClassName}, configures it once, and asks it for every activity it
 * makes active.
 */
public interface AssignmentManager {

    void configure(CallbackUtilities cus) throws RootException;

    /**
     * @param userIds usernames mapped to the activity's performer
     * @param responsibleIds usernames mapped to the process's responsible participants
     * @param processRequesterId username of the user who started the process
     * @param xpdlParticipant the activity's performer as the package defines it
     * @param xpdlResponsibleParticipants the process's responsible participants
     * @return usernames the activity is assigned to; null leaves it to the mapped users
     */
    List getAssignments(SharkTransaction t, String engineName, String procId, String actId, List userIds,
            List responsibleIds, String processRequesterId, PerformerData xpdlParticipant,
            List xpdlResponsibleParticipants) throws RootException;
}

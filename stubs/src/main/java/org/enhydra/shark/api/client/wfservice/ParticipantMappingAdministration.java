// Stand-in for the workflow engine's (Enhydra Shark) participant mapping administration: only the members the project calls.
package org.enhydra.shark.api.client.wfservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The participants of the packages (from the current version of each) and the users and groups
 * mapped to them (participantmappings).
 */
public class ParticipantMappingAdministration {

    private static final String MAPPINGS = "select processdefinitionid, participantid, username, isgroupuser"
            + " from participantmappings";

    private final XMLInterface xmlInterface;

    public ParticipantMappingAdministration(XMLInterface xmlInterface) {
        this.xmlInterface = xmlInterface;
    }

    public String[] getAllGroupnames() throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.strings(t, "select groupid from grouptable order by groupid"));
    }

    public String[] getAllUsers(String groupName) throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.usersOfGroup(t, groupName));
    }

    public ParticipantMap[] getAllParticipantMappings() throws BaseException {
        return mappings(MAPPINGS + " order by oid");
    }

    public ParticipantMap[] getParticipantMappings(String pkgId, String procDefId, String participantId)
            throws BaseException {
        return mappings(MAPPINGS + " where packageid = ? and processdefinitionid = ? and participantid = ? order by oid",
                pkgId, procDefId, participantId);
    }

    /** The package-level participants and those of the process. */
    public ParticipantMap[] getAllParticipants(String pkgId, String procDefId) throws BaseException {
        Package pkg = currentVersion(pkgId);
        WorkflowProcess process = pkg.getWorkflowProcess(procDefId);
        if (process == null) {
            throw new BaseException("Package " + pkgId + " has no process " + procDefId);
        }
        List<ParticipantMap> participants = new ArrayList<ParticipantMap>();
        addParticipants(participants, "", pkg.getParticipants().toElements());
        addParticipants(participants, procDefId, process.getParticipants().toElements());
        return participants.toArray(new ParticipantMap[0]);
    }

    /** The package-level participants and those of every process of the package. */
    public ParticipantMap[] getAllParticipants(String pkgId) throws BaseException {
        Package pkg = currentVersion(pkgId);
        List<ParticipantMap> participants = new ArrayList<ParticipantMap>();
        addParticipants(participants, "", pkg.getParticipants().toElements());
        for (WorkflowProcess process : pkg.getWorkflowProcesses().toElements()) {
            addParticipants(participants, process.getId(), process.getParticipants().toElements());
        }
        return participants.toArray(new ParticipantMap[0]);
    }

    private Package currentVersion(String pkgId) throws BaseException {
        List<String> versions = xmlInterface.getAllPackageVersions(pkgId);
        if (versions.isEmpty()) {
            throw new BaseException("Package " + pkgId + " is not loaded");
        }
        return xmlInterface.getPackageByIdAndVersion(pkgId, versions.get(versions.size() - 1));
    }

    private static void addParticipants(List<ParticipantMap> result, String procDefId,
            Collection<Participant> participants) {
        for (Participant participant : participants) {
            result.add(new ParticipantMap(procDefId, participant.getId(), null, false));
        }
    }

    private static ParticipantMap[] mappings(String sql, Object... parameters) throws BaseException {
        return EngineTables.inOwnTransaction(t -> {
            List<ParticipantMap> mappings = new ArrayList<ParticipantMap>();
            for (Object[] row : EngineTables.rows(t, sql, parameters)) {
                mappings.add(new ParticipantMap((String) row[0], (String) row[1], (String) row[2],
                        Boolean.TRUE.equals(row[3])));
            }
            return mappings.toArray(new ParticipantMap[0]);
        });
    }
}

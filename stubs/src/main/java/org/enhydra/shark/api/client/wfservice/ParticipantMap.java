// Stand-in for the workflow engine's (Enhydra Shark) participant mapping: only the members the project calls.
package org.enhydra.shark.api.client.wfservice;

/**
 * A participant of a package, or of one of its processes, and the user or group mapped to it (no
 * username when it stands for the participant alone). Package-level participants have "" as
 * process definition id.
 */
public class ParticipantMap {

    private final String processDefinitionId;
    private final String participantId;
    private final String username;
    private final boolean isGroupUser;

    public ParticipantMap(String processDefinitionId, String participantId, String username, boolean isGroupUser) {
        this.processDefinitionId = processDefinitionId;
        this.participantId = participantId;
        this.username = username;
        this.isGroupUser = isGroupUser;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getUsername() {
        return username;
    }

    public boolean getIsGroupUser() {
        return isGroupUser;
    }
}

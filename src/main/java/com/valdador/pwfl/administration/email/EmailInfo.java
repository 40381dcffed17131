package com.valdador.pwfl.administration.email;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The context an e-mail is sent in (process, activity or scheduled task), kept in its audit.
 */
@Getter
@Builder
@ToString
public class EmailInfo {

    /**
     * Fields left unset in the builder stay null.
     */
    private final String processId;
    private final String processDefId;
    private final String processInstanceId;
    private final String processInstanceName;
    private final String activityId;
    private final String activityInstanceId;
    /**
     * Names the scheduled task when the mail comes from one rather than from a process.
     */
    private final String scheduledTaskName;
}

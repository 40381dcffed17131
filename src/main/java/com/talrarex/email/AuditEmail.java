/*
 * Writes a send-email entry to the audit log through ManualAuditBuilder. The optional process,
 * activity and scheduled-task context is set on the instance first, through the Lombok-generated
 * setters, and is then attached to every entry logged afterwards. Recipients are flattened into
 * one comma-separated string.
 */
package com.talrarex.email;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString for the context fields
 * below.
 */
@Data
public class AuditEmail {

    private String userName;
    private String processId;
    private String processInstanceId;
    private String processInstanceName;
    private String activityId;
    private String activityInstanceId;
    private String scheduledTaskName;

    public void logAudit(Date started, boolean success, String email, String subject, String errorMessage) {
        // A null address still becomes a one-element array, so an entry is logged with recipient
        // "null".
        logAudit(started, success, new String[]{email}, subject, errorMessage);
    }

    public void logAudit(Date started, boolean success, String[] email, String subject, String errorMessage) {
        // A null or empty recipient array skips auditing entirely, so no entry exists for a send
        // that had no recipients.
        if ((email != null) && (email.length != 0)) {
            ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_SEND_EMAIL) // typ audytu
                    .started(started) // ustawia faktyczną datę wykonania akcji
                    .username(userName) // ustawia użytkownika
                    .success(success) // ustawia czy wykonanie akcji zakończone sukcesem
                    .params(ImmutableMap.copyOf(getParams(email, subject, errorMessage))) // paramtery
                    .build()
                    .log();
        }
    }

    /**
     * The optional context entries are added only when not blank, so empty ids never show up in
     * the audit. subject is stored unconditionally; a null subject is stored as an empty string.
     */
    private ImmutableMap<String, Object> getParams(String[] email, String subject, String errorMessage) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("subject", StringUtils.defaultString(subject));
        // For {"a", "b"}, Arrays.toString gives "[a, b]", which is stored as "a, b".
        param.put("recipient", getEmailsAsString(email));
        
        if (StringUtils.isNotBlank(errorMessage)) {
            param.put("errorMessage", errorMessage);
        }

        if (StringUtils.isNotBlank(processId)) {
            param.put("processId", processId);
        }
        if (StringUtils.isNotBlank(processInstanceId)) {
            param.put("processInstanceId", processInstanceId);
        }
        if (StringUtils.isNotBlank(processInstanceName)) {
            param.put("processInstanceName", processInstanceName);
        }
        if (StringUtils.isNotBlank(activityId)) {
            param.put("activityId", activityId);
        }
        if (StringUtils.isNotBlank(activityInstanceId)) {
            param.put("activityInstanceId", activityInstanceId);
        }
        if (StringUtils.isNotBlank(scheduledTaskName)) {
            param.put("scheduledTaskName", scheduledTaskName);
        }
        // The map is copied into an ImmutableMap here, and logAudit copies it once more before
        // passing it to the builder.
        return ImmutableMap.copyOf(param);
    }

    private String getEmailsAsString(String[] emails) {
        return removeBracketsFromString(Arrays.toString(emails));
    }

    /**
     * Drops the first and last characters, which are the brackets Arrays.toString always adds;
     * callers reach this only with a non-null array.
     */
    private String removeBracketsFromString(String emails) {
        return emails.substring(1, emails.length() - 1);
    }
}

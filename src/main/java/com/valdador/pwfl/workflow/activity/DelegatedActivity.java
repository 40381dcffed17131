package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.assignment.TransferType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A record that an activity assigned to one user went to another user, and why.
 */
@Getter
@AllArgsConstructor
public class DelegatedActivity {

    private final String activityId;
    private final String fromUser;
    private final String toUser;
    /**
     * Kept only in this object; the delegations table has no column for it.
     */
    private final TransferType transferType;
}

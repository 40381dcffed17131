// Stand-in for the workflow engine's (Enhydra Shark) performer of an activity, as given to the assignment manager: only the members the project calls.
package org.enhydra.shark.api.internal.assignment;

/**
 * The XPDL performer of an activity: the package it is defined in and the participant id (or
 * expression) the activity names.
 */
public class PerformerData {

    public String pkgId;

    public String participantIdOrExpression;

    public PerformerData(String pkgId, String participantIdOrExpression) {
        this.pkgId = pkgId;
        this.participantIdOrExpression = participantIdOrExpression;
    }
}

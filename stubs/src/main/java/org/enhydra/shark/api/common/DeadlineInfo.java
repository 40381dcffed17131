// Stand-in for the workflow engine's (Enhydra Shark) deadline of an activity: only the members the project calls.
package org.enhydra.shark.api.common;

/**
 * One deadline of an activity instance.
 */
public class DeadlineInfo {

    /** When the deadline falls due, in milliseconds since the epoch. */
    public long timeLimit;

    public DeadlineInfo(long timeLimit) {
        this.timeLimit = timeLimit;
    }
}

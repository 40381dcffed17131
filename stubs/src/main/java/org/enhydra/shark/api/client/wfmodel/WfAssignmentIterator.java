// Stand-in for the workflow engine's (Enhydra Shark) iterator over assignments: only the members the project calls.
package org.enhydra.shark.api.client.wfmodel;

import java.util.List;

/**
 * Walks through the assignments of an activity as they were when it was obtained.
 */
public class WfAssignmentIterator {

    private final List<WfAssignment> assignments;
    private int position;

    WfAssignmentIterator(List<WfAssignment> assignments) {
        this.assignments = assignments;
    }

    /** The next assignments, at most maxNumber of them; 0 means all that are left. */
    public WfAssignment[] get_next_n_sequence(int maxNumber) {
        int end = maxNumber <= 0 ? assignments.size() : Math.min(assignments.size(), position + maxNumber);
        WfAssignment[] next = assignments.subList(position, end).toArray(new WfAssignment[0]);
        position = end;
        return next;
    }
}

package com.valdador.pwfl.workflow.activity;

/**
 * An activity instance of the workflow engine: one task of one process instance.
 */
public interface Activity {

    /**
     * ActivityService.getActivity looks an activity up by both ids together.
     */
    String getActivityId();

    String getProcessId();
}

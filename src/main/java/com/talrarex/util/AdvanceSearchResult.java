package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * One row found by the advanced process search: the process instance (and the task, when task
 * fields were searched) with the values of the fields shown, each as an AdvanceVariableForm
 * whose value is the text displayed, in column order.
 */
@Getter
@Setter
public class AdvanceSearchResult {

    private String processId;
    private String processDefId;
    private String activityId;
    /**
     * Starts empty, so a new result never has a null list.
     */
    private ArrayList<AdvanceVariableForm> alVariables = new ArrayList<>();
}

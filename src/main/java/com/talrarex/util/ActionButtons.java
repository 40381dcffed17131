package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * An additional button of a task form, read from an extended attribute of the activity
 * (ACTION_ACCEPT_BUTTON or GENERATE_PDF_BUTTON): its kind, the action it runs, its label, the
 * JavaScript it calls, whether it checks the form, asks for confirmation or saves the form, where
 * it leads, the document template and class it makes a document from (names and ids), and the
 * task it belongs to.
 */
@Getter
@Setter
public class ActionButtons {

    /**
     * Every field is text as read from the activity's extended attribute; flags such as checkForm
     * stay strings.
     */
    private String type;
    private String actionName;
    private String buttonName;
    private String jsAction;
    private String checkForm;
    private String confirmButton;
    private String saveButton;
    private String destination;
    private String template;
    private String docClass;
    private String docClassId;
    private String templateId;
    /**
     * activityId and processDefId tie the button to the task it is shown on.
     */
    private String activityId;
    private String processDefId;
}

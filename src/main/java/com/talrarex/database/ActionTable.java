package com.talrarex.database;

import com.talrarex.util.documents.DocumentEventTypes;

import lombok.Getter;
import lombok.Setter;

/**
 * An action of a document class, run on a document when an event of its source happens to it
 * (see {@link com.valdador.pwfl.archive.DocumentClassActionService}). The meaning of the two
 * values depends on the action type.
 */
@Getter
@Setter
public class ActionTable {

    /** Source of the actions run when a document is added to a process. */
    public static final String SOURCE_PROCESS = "process";
    /** Source of the actions run when a document's expiration date has passed. */
    public static final String SOURCE_EXPIRED = "expired";

    private Long id;
    private Long docclassId;
    private String actionsource;
    private String actionType;
    private String actionValue;
    private String actionValue2;

    /**
     * The source stored with the actions that run on the event.
     */
    public static String getSourceName(DocumentEventTypes eventType) {
        switch (eventType) {
            case ADD_DOCUMENT_TO_PROCESS:
                return SOURCE_PROCESS;
            case DOCUMENT_EXPIRED:
                return SOURCE_EXPIRED;
            default:
                throw new IllegalArgumentException("No actions run on " + eventType);
        }
    }
}

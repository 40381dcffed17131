package com.talrarex.util.documents;

/**
 * Events in a document's life on which its class's actions run.
 */
public enum DocumentEventTypes {
    /** the document was added to a process */
    ADD_DOCUMENT_TO_PROCESS,
    /** the document's expiration date has passed */
    DOCUMENT_EXPIRED
}

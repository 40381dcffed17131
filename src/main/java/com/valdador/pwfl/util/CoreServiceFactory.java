package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;

/**
 * Static access to the core services that work on documents in processes.
 */
public final class CoreServiceFactory {

    /**
     * Static access only; no instances.
     */
    private CoreServiceFactory() {
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        // Looked up again on every call.
        return SpringContext.getBean(DocumentClassActionService.class);
    }
}

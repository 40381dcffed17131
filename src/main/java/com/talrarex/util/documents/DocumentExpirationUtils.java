/*
 * Finds every document the archive finder reports as expired. For each one it logs the id and file
 * name and runs the document-class archive actions for the DOCUMENT_EXPIRED event. Nothing is
 * returned.
 */
package com.talrarex.util.documents;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentExpirationUtils {
    private static final Logger log = LoggerFactory.getLogger(DocumentExpirationUtils.class);

    public void test() {
        DocumentClassActionService documentClassActionService = ServiceFactory.getDocumentClassActionService();
        DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        List<WfDocument> expiredDocuments = documentFinder.findExpiredDocuments();
        // The empty check only skips the count log line, since an empty list would run no actions
        // anyway.
        if(!expiredDocuments.isEmpty()) {
            log.info("Found {} expired documents", expiredDocuments.size());
            for(WfDocument document : expiredDocuments) {
                log.info("Document [id={}, filename={}] is expired",
                        document.getId(),
                        document.getFile().getFileName());
                documentClassActionService.executeArchiveActions(document, DocumentEventTypes.DOCUMENT_EXPIRED);
            }
        }
    }
}

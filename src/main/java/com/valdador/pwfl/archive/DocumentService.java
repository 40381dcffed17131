package com.valdador.pwfl.archive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the documents of the archive.
 */
@Service
@Transactional(readOnly = true)
public class DocumentService {

    @Autowired
    private DocumentFinder documentFinder;

    /** The document that holds the file, or null. */
    public WfDocument getDocument(long fileId) {
        // Searches the tables of all classes in list order; the first match wins.
        return documentFinder.findByFileId(fileId);
    }
}

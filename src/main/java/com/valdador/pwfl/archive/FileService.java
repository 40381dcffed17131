package com.valdador.pwfl.archive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Entry to the storing of files in the archive.
 */
@Service
public class FileService {

    /**
     * Spring fills this at start; an instance created with new outside the container keeps it
     * null.
     */
    @Autowired
    private FileSaver fileSaver;

    public FileSaver getFileSaver() {
        return fileSaver;
    }
}

package com.valdador.pwfl.archive;

import java.io.File;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A file of the archive (table pm_files): the name it was given, who added it and when, and where
 * its content lies on disk (directory path, ending with a separator, plus stored name).
 */
@Getter
@Setter
public class WfFile {

    private Long id;
    private String fileName;
    private String description;
    private String userName;
    private Date fileDate;
    private String path;
    private String name;

    /** The path of the content on disk. */
    public String getFullPath() {
        // File joins path and name with the platform separator, e.g. "/data/" and "a.pdf" give
        // "/data/a.pdf".
        return new File(path, name).getPath();
    }
}

package com.talrarex.database.files;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A file stored in the archive (table pm_files), as the older code sees it: it lies on disk at
 * path + name (path ends with a separator). When its class encrypts files, the cipher's algorithm
 * and key (the key's bytes as comma-separated numbers) are kept with it.
 */
@Getter
@Setter
public class Files {

    private Long id;
    private String name;
    /**
     * Ends with a separator, because the file's location is path + name with nothing added between
     * them.
     */
    private String path;
    private Date fileDate;
    private String cipherAlgorithm;
    private String cipherkey;
}

package com.talrarex.database.files;

import lombok.Getter;
import lombok.Setter;

/**
 * The place of a file in the chain of versions of one document: newest_fileid is the id of the
 * chain's newest file (the file's own id while it has no newer version).
 */
@Getter
@Setter
public class FileVersions {

    private Long id;
    private Long fileid;
    private Long newest_fileid;
}

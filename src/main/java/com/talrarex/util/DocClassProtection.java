package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One user's or group's rights on a document class, as the rights screens list them: the level
 * (none, read, modify or delete), whether documents may be added in the archive and in processes,
 * printed and seen in all tasks ("true" when granted), and how they may be detached from
 * processes (a {@link com.valdador.pwfl.archive.DocumentDetachProtectionTypes} type).
 */
@Getter
@Setter
public class DocClassProtection {

    private String userName;
    private String isGroup;
    private String rightLevel;
    private String addDocumentInArchive;
    private String addDocumentInProcess;
    private String printingRights;
    private String showAllDocumentsRight;
    private String documentDetach;

    /**
     * Only the name, group flag and level are set here. The add, print, show-all and detach rights
     * stay null until their setters are called.
     */
    public DocClassProtection(String userName, String isGroup, String rightLevel) {
        this.userName = userName;
        this.isGroup = isGroup;
        this.rightLevel = rightLevel;
    }
}

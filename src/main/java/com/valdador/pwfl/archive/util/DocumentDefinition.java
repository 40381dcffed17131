package com.valdador.pwfl.archive.util;

import lombok.Getter;
import lombok.Setter;

/**
 * What a new document of the archive is to be: its class, its file's name and description, and
 * the user who adds it.
 */
@Getter
@Setter
public class DocumentDefinition {

    /**
     * The class of the new document; its row goes into that class's table.
     */
    private Long documentClassId;
    private String fileName;
    private String description;
    private String userName;
}

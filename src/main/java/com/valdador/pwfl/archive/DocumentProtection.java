package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.Setter;

/**
 * A condition that limits the documents of a class a user (or a group, when isGroup is set) may
 * see; the protector, condition and its type are kept as the rights screens give them.
 */
@Getter
@Setter
public class DocumentProtection {

    private Long id;
    private DocumentClass documentClass;
    private String userId;
    /**
     * Tells whether userId names a group. The services always look protections up by both fields
     * together.
     */
    private Boolean isGroup;
    private String protector;
    private String condition;
    private String conditionType;
}

package com.valdador.pwfl.archive;

import lombok.Getter;

/**
 * How a user may detach documents of a class from processes; the type is the right's name below
 * the class's right path, and DEFAULT is what holds without such a right.
 */
@Getter
public enum DocumentDetachProtectionTypes {
    /** only documents added in the same task */
    ONLY_ADDED_HERE("detach.addedHere"),
    /** any document */
    ALWAYS("detach.always"),
    /** as the process definition allows */
    DEFAULT("detach.default");

    /**
     * Rights are given under these names. Changing a value stops matching rights already given.
     */
    private final String type;

    DocumentDetachProtectionTypes(String type) {
        this.type = type;
    }
}

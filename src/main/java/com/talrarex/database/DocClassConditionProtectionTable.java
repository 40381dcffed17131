/*
 * Holds a document protection in text columns for older code; the constructor copies each value of
 * a DocumentProtection, turning the class id and the group flag into strings.
 */
package com.talrarex.database;

import com.valdador.pwfl.archive.DocumentProtection;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The older, all-text form of a {@link DocumentProtection}: the class id and the group flag
 * ("true"/"false") as strings.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocClassConditionProtectionTable {

    private Long id;
    private String docClassId;
    private String userId;
    private String isGroup;
    private String protector;
    private String condition;
    private String conditionType;

    public DocClassConditionProtectionTable(DocumentProtection protection) {
        this.id = protection.getId();
        // Without a document class the column stays null, not the text "null".
        this.docClassId = protection.getDocumentClass() == null ? null
                : String.valueOf(protection.getDocumentClass().getId());
        this.userId = protection.getUserId();
        // Only Boolean.TRUE gives "true"; a null flag becomes "false", as a false one does.
        this.isGroup = String.valueOf(Boolean.TRUE.equals(protection.getIsGroup()));
        this.protector = protection.getProtector();
        this.condition = protection.getCondition();
        this.conditionType = protection.getConditionType();
    }
}

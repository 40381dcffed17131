package com.talrarex.database;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class of the archive as the older code sees it (table pm_docclasses): its name,
 * description, folder in the archive tree, position in the list of classes, the directory of its
 * full-text index and the cipher its files are encrypted with (none when the algorithm is empty).
 * Its documents and their index values live in the table pm_idx000&lt;id&gt;.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocClassTable {

    private Long id;
    private String docClassName;
    private String docClassDescription;
    private Long docClassDirectoryId;
    private Long docClassOrderId;
    private String docClassIndexPath;
    private String cipherAlgorithm;
    private Long keyLength;

    public DocClassTable(String docClassName, String docClassDescription, Long docClassDirectoryId,
            Long docClassOrderId, String docClassIndexPath, String cipherAlgorithm, Long keyLength) {
        this.docClassName = docClassName;
        this.docClassDescription = docClassDescription;
        this.docClassDirectoryId = docClassDirectoryId;
        this.docClassOrderId = docClassOrderId;
        this.docClassIndexPath = docClassIndexPath;
        this.cipherAlgorithm = cipherAlgorithm;
        this.keyLength = keyLength;
    }
}

package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class of the archive (table pm_docclasses): its name, description, position in the
 * list of classes, the directory of its full-text index, and the storage device its files go to
 * (none: the process's own directory).
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentClass {

    private Long id;
    private String name;
    private String description;
    /**
     * Orders the classes in lists; classes with the same value are ordered by id.
     */
    private Long orderId;
    /**
     * Deleting a document removes its entry from this index by file id.
     */
    private String indexPath;
    private Device device;

    /** A reference to the class of the id, e.g. for an association. */
    public DocumentClass(Long id) {
        this.id = id;
    }
}

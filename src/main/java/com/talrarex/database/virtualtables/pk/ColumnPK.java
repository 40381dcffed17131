package com.talrarex.database.virtualtables.pk;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Composite key of a virtual table column: the id of its table and its own id, which is unique
 * only within that table.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ColumnPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableId;
    private String id;
}

package com.talrarex.database.virtualtables.pk;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Composite key of one virtual table cell: table id, column id and row id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValuePK implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableId;
    private String columnId;
    /**
     * Row ids start at 0, the value of rows in a new Table.
     */
    private int rowId;
}

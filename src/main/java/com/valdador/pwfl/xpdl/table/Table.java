package com.valdador.pwfl.xpdl.table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A table of process variables: array variables whose elements at the same index form one row.
 */
@Getter
@AllArgsConstructor
public class Table {

    /**
     * Kept in the order given. XpdlTableService passes them in declaration order.
     */
    private final List<Column> columns;
}

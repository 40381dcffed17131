package com.valdador.pwfl.xpdl.table;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A column of a table of process variables: the array variable that holds its cells.
 */
@Getter
@AllArgsConstructor
public class Column {

    /**
     * Id of the array variable. Its element at index i is the cell in row i.
     */
    private final String varId;
}

package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A process definition (sProcessTypeName is its id) whose processes keep their variable values
 * in an index table of their own.
 */
@Getter
@Setter
public class ProcessTypesTable {

    private Long id;
    private String sProcessTypeName;
}

package com.talrarex.database.virtualtables;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Entity of a user-defined virtual table: its id, name, description, the user who created it, the
 * number of row ids handed out so far and its columns (saved and deleted together with it).
 */
@Getter
@Setter
@NoArgsConstructor
public class Table {

    private String id;
    private String name;
    private String description;
    /** id of the user who created the table */
    private String userId;
    /** number of row ids handed out; the next new record gets this value as its row id */
    private int rows;
    private List<Column> columns = new ArrayList<Column>();

    /**
     * Leaves rows at 0, so the first record of a new table gets row id 0. The column list starts
     * empty.
     */
    public Table(String id, String name, String description, String userId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.userId = userId;
    }
}

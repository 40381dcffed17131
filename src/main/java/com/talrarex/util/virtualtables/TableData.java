package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory state of one virtual table shared by its helpers: id, name, description and columns
 * by column id.
 */
public class TableData {

    protected String tableId;
    protected String name;
    protected String desc;
    protected Map<String, Column> columns = new HashMap<String, Column>();

    public TableData(String tableId) {
        this.tableId = tableId;
    }

    /**
     * Ids of the columns held, in case-insensitive order.
     */
    public List<String> getColumnsIds() {
        // A copy, so sorting it leaves columns untouched. Ids that differ only in case keep the
        // HashMap's relative order, because the sort is stable.
        List<String> result = new ArrayList<String>(columns.keySet());
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }
}

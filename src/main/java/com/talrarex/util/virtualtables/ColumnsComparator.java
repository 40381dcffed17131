package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;

import java.util.Comparator;

/**
 * Orders virtual table columns by id, ignoring letter case, as the grid shows them.
 */
public class ColumnsComparator implements Comparator<Column> {

    @Override
    public int compare(Column a, Column b) {
        // Ids must not be null. Ids that differ only in case compare equal, so a sorted set keeps
        // just one of them.
        return String.CASE_INSENSITIVE_ORDER.compare(a.getId(), b.getId());
    }
}

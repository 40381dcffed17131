package com.talrarex.util.form.dynamictable;

import com.valdador.pwfl.core.type.ArrayType;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between the columns of a dynamic table of a form and the variables behind them.
 */
public class DynamicTableManager {

    /**
     * Static helpers only.
     */
    private DynamicTableManager() {
    }

    /**
     * The context values of the table's variables: each column's cells joined with ";", the way an
     * array variable holds them (e.g. {"a", "", "c"} becomes "a;;c").
     */
    public static Map<String, Object> convertColumnsToActivityContext(Map<String, String[]> columns) {
        Map<String, Object> context = new HashMap<String, Object>(columns.size());
        for (Map.Entry<String, String[]> column : columns.entrySet()) {
            // A null cell joins as the text "null". A column with no cells gives "". A null cell
            // array throws.
            context.put(column.getKey(), String.join(ArrayType.SEPARATOR, column.getValue()));
        }
        return context;
    }
}

package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.ColumnJsonGenerator;
import com.talrarex.database.virtualtables.JsonHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of a virtual table in memory: its row id and the text of its cells by column id, each
 * with the type id of its column.
 */
public class Record {

    /** how date values are written into cells; matches ColumnJsonGenerator.DATE_FORMAT */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * -1 when built with the no-arg constructor.
     */
    private int rowId;
    /** cell text by column id; null for a cell that has no value */
    Map<String, String> values = new HashMap<String, String>();
    /** type id by column id */
    private Map<String, String> typeIds = new HashMap<String, String>();

    public Record() {
        this(-1);
    }

    public Record(int rowId) {
        this.rowId = rowId;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /**
     * Setting a column again replaces both its text and its type id.
     */
    public void setValue(String columnId, String value, String typeId) {
        values.put(columnId, value);
        typeIds.put(columnId, typeId);
    }

    /**
     * The cell's text; "" when the record has no value for the column.
     */
    public String getValueAsString(String columnId) {
        String value = values.get(columnId);
        return value == null ? "" : value;
    }

    /**
     * True when no cell of the record holds any text.
     */
    public boolean isEmpty() {
        for (String value : values.values()) {
            if (value != null && !value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The record as a JSON object for the grid's data store: {@code "id"} is the row id, then one
     * member per column. Cells of number and boolean columns whose text is such a value are
     * written bare, others as strings; a cell without value is null.
     */
    public String toJsonString() {
        // Cells come in HashMap order, which is unspecified; readers must go by member name.
        StringBuilder result = new StringBuilder("{\"id\": ").append(rowId);
        for (Map.Entry<String, String> cell : values.entrySet()) {
            result.append(", ");
            String value = cell.getValue();
            // Text is written bare only when it parses as the column's kind. In a number column,
            // "12.5" becomes 12.5 while "abc" stays "abc".
            if (value != null && isBare(value, typeIds.get(cell.getKey()))) {
                result.append(JsonHelper.quote(cell.getKey())).append(": ").append(value);
            } else {
                result.append(JsonHelper.jsonPair(cell.getKey(), value));
            }
        }
        return result.append("}").toString();
    }

    /**
     * The text a value is stored as in a cell: "" for null, dates as yyyy-MM-dd, anything else by
     * toString().
     */
    public static String object2String(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat on each call, because the class is not thread-safe. It
            // formats in the default time zone.
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        return value.toString();
    }

    private static boolean isBare(String value, String typeId) {
        Class<?> valueClass = ColumnJsonGenerator.valueClass(typeId);
        if (Boolean.class.equals(valueClass)) {
            // Only the exact lower-case words; "TRUE" stays a quoted string.
            return "true".equals(value) || "false".equals(value);
        }
        if (Number.class.isAssignableFrom(valueClass)) {
            try {
                new BigDecimal(value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }
}

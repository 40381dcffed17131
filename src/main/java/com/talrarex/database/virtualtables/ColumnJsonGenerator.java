package com.talrarex.database.virtualtables;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Writes one virtual table column as the grid needs it: an entry of the grid's column model
 * (header, tooltip, editor) and a field of its data store. The kind of editor and field follows
 * the column's type, whose id names a Java class (e.g. java.lang.String); ids that name no
 * class are treated as text. The column is read at each call.
 */
public class ColumnJsonGenerator {

    /** date format of date cells, as the grid's date fields and editors read it */
    public static final String DATE_FORMAT = "Y-m-d";

    private final Column column;

    public ColumnJsonGenerator(Column column) {
        this.column = column;
    }

    /**
     * e.g. {@code {"header": "Price", "dataIndex": "c1", "tooltip": "Net price", "sortable": true,
     * "editor": {"xtype": "numberfield", "allowDecimals": true}}}
     */
    public String getJsonColumn4ColumnModel() {
        Class<?> valueClass = valueClass();
        String result = "{";
        result += JsonHelper.jsonPair("header", column.getName()) + ", ";
        result += JsonHelper.jsonPair("dataIndex", column.getId()) + ", ";
        result += JsonHelper.jsonPair("tooltip", column.getDescription()) + ", ";
        result += "\"sortable\": true, ";
        // Date columns also need the datecolumn xtype with the same format, so the grid shows the
        // cell as a date.
        if (Date.class.isAssignableFrom(valueClass)) {
            result += "\"xtype\": \"datecolumn\", " + JsonHelper.jsonPair("format", DATE_FORMAT) + ", ";
        }
        // The editor comes last, so no comma follows it before the closing brace.
        result += "\"editor\": " + editor(valueClass);
        result += "}";
        return result;
    }

    /**
     * e.g. {@code {"name": "c1", "type": "float"}}
     */
    public String getJsonFieldForDataStore() {
        Class<?> valueClass = valueClass();
        String result = "{";
        result += JsonHelper.jsonPair("name", column.getId()) + ", ";
        // The type pair is last unless a date format follows, so the comma is written before
        // dateFormat, not after type.
        result += JsonHelper.jsonPair("type", fieldType(valueClass));
        if (Date.class.isAssignableFrom(valueClass)) {
            result += ", " + JsonHelper.jsonPair("dateFormat", DATE_FORMAT);
        }
        result += "}";
        return result;
    }

    private static String fieldType(Class<?> valueClass) {
        // Integral classes are checked before Number, because they are Numbers too. For example,
        // Integer gives int and Double gives float.
        if (isIntegral(valueClass)) {
            return "int";
        }
        if (Number.class.isAssignableFrom(valueClass)) {
            return "float";
        }
        if (Boolean.class.isAssignableFrom(valueClass)) {
            return "boolean";
        }
        if (Date.class.isAssignableFrom(valueClass)) {
            return "date";
        }
        return "string";
    }

    private static String editor(Class<?> valueClass) {
        if (Number.class.isAssignableFrom(valueClass)) {
            // allowDecimals is false only for integral classes. BigDecimal and Double allow
            // decimals; Long does not.
            return "{\"xtype\": \"numberfield\", \"allowDecimals\": " + !isIntegral(valueClass) + "}";
        }
        if (Boolean.class.isAssignableFrom(valueClass)) {
            return "{\"xtype\": \"checkbox\"}";
        }
        if (Date.class.isAssignableFrom(valueClass)) {
            return "{\"xtype\": \"datefield\", " + JsonHelper.jsonPair("format", DATE_FORMAT) + "}";
        }
        return "{\"xtype\": \"textfield\"}";
    }

    private static boolean isIntegral(Class<?> valueClass) {
        // Every Number subclass counts as integral except BigDecimal, Double and Float, so
        // BigInteger and AtomicLong count.
        return Number.class.isAssignableFrom(valueClass) && !BigDecimal.class.isAssignableFrom(valueClass)
                && !Double.class.equals(valueClass) && !Float.class.equals(valueClass);
    }

    private Class<?> valueClass() {
        // A column without a type is treated as text.
        return valueClass(column.getType() == null ? null : column.getType().getId());
    }

    /**
     * The Java class a type id names, or String for an id that names none.
     */
    public static Class<?> valueClass(String typeId) {
        if (typeId == null) {
            return String.class;
        }
        try {
            // Class.forName loads and initializes the named class. "java.lang.Integer" gives
            // Integer; a name of no class gives String.
            return Class.forName(typeId);
        } catch (ClassNotFoundException e) {
            return String.class;
        }
    }
}

package com.talrarex.util;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;

/**
 * Turns text given for a process variable (e.g. in an extended attribute) into a value of the
 * variable's type.
 */
public class ParseUtils {

    private static final Logger log = Logger.getLogger(ParseUtils.class);

    /** The forms a DATETIME value may be written in, tried in this order. */
    private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

    private ParseUtils() {
    }

    /**
     * The value for the variable declared by the data field: text for STRING, DATE and array
     * variables; a Long for INTEGER and a Double for FLOAT (spaces dropped, "," taken as the
     * decimal point); a Boolean for BOOLEAN ("true", "TAK" or "on", in any case, are true); a Date
     * for DATETIME ("yyyy-MM-dd[ HH:mm[:ss]]", "/" or "." also separating the date). Text that is
     * not of the type gives the type's default value (0, false, null). Without a data field the
     * type is taken from the current value's class (Long, Integer, Double, Float, Boolean, Date),
     * otherwise text.
     */
    public static Object SetObjectValue(Object currentValue, String value, DataField dataField) {
        // Without a data field the type comes from the current value's class. A null current value
        // gives STRING, and the text comes back unchanged.
        Type<?> type = dataField != null
                ? SpringContext.getBean(VariableTypeResolver.class).guessType(dataField)
                : typeOf(currentValue);
        // Null text fails as a number and gives the default. It is false for BOOLEAN, but other
        // types return the original null.
        String text = value == null ? "" : value;
        try {
            if (type == Types.INTEGER) {
                // Spaces are dropped so grouped digits parse: "1 000" gives 1000L.
                return Long.valueOf(text.replace(" ", ""));
            } else if (type == Types.FLOAT) {
                // "1 234,5" gives 1234.5.
                return Double.valueOf(text.replace(" ", "").replace(',', '.'));
            } else if (type == Types.BOOLEAN) {
                return "true".equalsIgnoreCase(text) || "TAK".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
            } else if (type == Types.DATETIME) {
                // Slashes and dots become dashes, so yyyy/MM/dd and yyyy.MM.dd read as yyyy-MM-dd.
                return parseDate(text.trim().replace('/', '-').replace('.', '-'));
            }
        } catch (NumberFormatException | ParseException e) {
            log.warn("Value '" + value + "' is no " + type + ", the default value is set", e);
            return type.defaultValue();
        }
        // STRING, DATE and array types get the value exactly as given.
        return value;
    }

    private static Type<?> typeOf(Object value) {
        // Integer and Float current values still get Long and Double results.
        if (value instanceof Long || value instanceof Integer) {
            return Types.INTEGER;
        } else if (value instanceof Double || value instanceof Float) {
            return Types.FLOAT;
        } else if (value instanceof Boolean) {
            return Types.BOOLEAN;
        } else if (value instanceof Date) {
            return Types.DATETIME;
        }
        return Types.STRING;
    }

    private static Date parseDate(String text) throws ParseException {
        for (String format : DATE_FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            // Not lenient, so month 13 is rejected instead of rolling into the next year.
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            // Without the length check, the date-only form would accept text with anything after
            // the date.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }
}

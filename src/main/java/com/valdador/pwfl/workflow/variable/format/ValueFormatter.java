package com.valdador.pwfl.workflow.variable.format;

import com.valdador.pwfl.util.SpringContext;

import org.enhydra.shark.xpdl.elements.DataField;

/**
 * Static access to {@link DisplayValueBuilder} for code that is not a bean: a variable's value
 * as shown to users, formatted by its XPDL declaration.
 */
public final class ValueFormatter {

    private ValueFormatter() {
    }

    /** The value's display text; a value with no declaration (null data field) is shown as it is. */
    public static String getFormattedValue(Object value, DataField dataField) {
        // With no declaration there is no type to format by. Null still shows as "", as in
        // DisplayValueBuilder.
        if (dataField == null) {
            return value == null ? "" : value.toString();
        }
        return SpringContext.getBean(DisplayValueBuilder.class).buildDisplayValue(dataField, value);
    }
}

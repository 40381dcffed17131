package com.talrarex.util;

import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One row of a report's results: its values in the order of the report's columns, each with the
 * column's name and label and the text shown.
 */
public class ReportResult {

    /**
     * Kept in insertion order, which has to follow the report's columns.
     */
    private final List<AdvanceVariable> variables = new ArrayList<>();

    public void addVariable(String name, String viewName, Object value, String displayValue) {
        // The type is left null as unknown.
        addVariable(name, viewName, value, displayValue, null);
    }

    /**
     * @param type the type of the value, when known (e.g. that of the process variable shown)
     */
    public void addVariable(String name, String viewName, Object value, String displayValue, Type<?> type) {
        variables.add(new AdvanceVariable(name, viewName, value, displayValue, type));
    }

    public List<AdvanceVariable> getVariables() {
        // This returns the list itself, so callers' changes show in the row.
        return variables;
    }

    /**
     * One value of the row.
     */
    @Getter
    @AllArgsConstructor
    public static class AdvanceVariable {

        /** the column's name */
        private final String name;

        /** the column's label */
        private final String viewName;

        private final Object value;

        /** the value as shown */
        private final String displayValue;

        /** the type of the value, or null when not known */
        private final Type<?> type;
    }
}

package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.Comparator;

/**
 * Orders advanced search fields by their position as a number; fields without a numeric
 * position come last, in the order they had.
 */
public class AdvanceVariableListComp implements Comparator<AdvanceVariableForm> {

    @Override
    public int compare(AdvanceVariableForm variable1, AdvanceVariableForm variable2) {
        Integer position1 = position(variable1);
        Integer position2 = position(variable2);
        if (position1 == null || position2 == null) {
            // Unparsable positions sort after numeric ones. Ties return 0, so a stable sort keeps
            // them in their input order.
            return position1 == null ? (position2 == null ? 0 : 1) : -1;
        }
        return position1.compareTo(position2);
    }

    private static Integer position(AdvanceVariableForm variable) {
        String position = variable == null ? null : variable.getPosition();
        // An optional minus sign and surrounding spaces are allowed, e.g. " 3 " gives 3 while "3a"
        // gives null.
        if (position == null || !position.trim().matches("-?\\d+")) {
            return null;
        }
        return Integer.valueOf(position.trim());
    }
}

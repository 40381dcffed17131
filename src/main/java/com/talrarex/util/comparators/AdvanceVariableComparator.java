package com.talrarex.util.comparators;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceVariableListComp;

import java.util.Comparator;

/**
 * Orders the fields of an advanced search result by their position, as
 * {@link AdvanceVariableListComp} does; one shared instance.
 */
public final class AdvanceVariableComparator implements Comparator<AdvanceVariableForm> {

    /**
     * Only this one instance exists, as the constructor is private. Null handling and ties are
     * those of AdvanceVariableListComp.
     */
    public static final AdvanceVariableComparator INSTANCE = new AdvanceVariableComparator();

    private final Comparator<AdvanceVariableForm> byPosition = new AdvanceVariableListComp();

    private AdvanceVariableComparator() {
    }

    @Override
    public int compare(AdvanceVariableForm variable1, AdvanceVariableForm variable2) {
        // Nothing is added to the delegate's order.
        return byPosition.compare(variable1, variable2);
    }
}

package com.talrarex.util;

import java.util.Comparator;

/**
 * Orders variables by their id, so that they are always listed in the same order.
 */
public class ActivityVariableComp implements Comparator<ActivityVariable> {

    @Override
    public int compare(ActivityVariable variable1, ActivityVariable variable2) {
        // Integer.compare cannot overflow, unlike subtracting ids that lie far apart.
        return Integer.compare(variable1.iID, variable2.iID);
    }
}

package com.talrarex.util.comparators;

import com.talrarex.util.workflowData.UserDataBean;

import java.util.Comparator;

/**
 * Orders users of a data chooser by the field named as orderProperty (FIELD_DATA_USER_ID,
 * FIELD_DATA_FIRST_NAME, otherwise the last name), ignoring letter case with missing values
 * first; descending when order is "DESC" (any case), otherwise ascending.
 */
public class UserDataBeanComparator implements Comparator<UserDataBean> {

    private final boolean descending;
    private final String orderProperty;

    public UserDataBeanComparator(String order, String orderProperty) {
        // Any other order, null included, means ascending.
        this.descending = "DESC".equalsIgnoreCase(order);
        this.orderProperty = orderProperty;
    }

    @Override
    public int compare(UserDataBean user1, UserDataBean user2) {
        String value1 = value(user1);
        String value2 = value(user2);
        int result;
        if (value1 == null || value2 == null) {
            // Missing values come first here, so they come last when descending.
            result = value1 == null ? (value2 == null ? 0 : -1) : 1;
        } else {
            result = value1.compareToIgnoreCase(value2);
        }
        // Equal values give 0, and a stable sort keeps their input order.
        return descending ? -result : result;
    }

    /**
     * Any other orderProperty, null included, sorts on the last name.
     */
    private String value(UserDataBean user) {
        if ("FIELD_DATA_USER_ID".equals(orderProperty)) {
            return user.getSUserName();
        } else if ("FIELD_DATA_FIRST_NAME".equals(orderProperty)) {
            return user.getSUserFirstName();
        }
        return user.getSUserLastName();
    }
}

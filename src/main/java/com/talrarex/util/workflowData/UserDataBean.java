package com.talrarex.util.workflowData;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as a data chooser lists it: user name, first name and last name.
 */
@Getter
@Setter
public class UserDataBean {

    /**
     * Lombok names the accessors getSUserName and setSUserName; bean introspection sees the
     * property SUserName.
     */
    private String sUserName;
    private String sUserFirstName;
    private String sUserLastName;
}

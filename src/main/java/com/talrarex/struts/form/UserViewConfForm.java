package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a user's appearance settings, or of a global change of them for a user or group
 * (resourceName, isGroup "true"/"false"). A setting left null is not changed.
 */
@Getter
@Setter
public class UserViewConfForm extends ActionForm {

    private String emails;
    private String notifs;
    private String pageSize;
    private String taskAvatar;
    private String viewAvatar;
    private String defaultView;
    private String language;
    /**
     * Text "true" or "false"; with "true", resourceName is a group, otherwise a user.
     */
    private String isGroup;
    private String resourceName;
}

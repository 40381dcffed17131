package com.valdador.pwfl.administration.user;

import lombok.Builder;
import lombok.Getter;

/**
 * A view a user may choose as default view: its id, as stored in the setting, and its name.
 */
@Getter
@Builder
public class UserViewDataDto {

    private final String viewId;
    /**
     * The name shown to the user, already translated.
     */
    private final String viewName;
}

package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A view a user can open, as the operation panel lists it: its id (e.g. "docclass|3"), its kind,
 * its name, its level in the list and its icon.
 */
@Getter
public class UserViewData {

    /**
     * The numeric id is separate from sViewId, the text id such as "docclass|3".
     */
    private final int id;
    private final String sViewId;
    private final String sViewType;
    private final String sViewName;
    private final int lViewLevel;
    private final String sImageName;
    /**
     * Only the type's display name is settable; it is filled after construction.
     */
    @Setter
    private String sViewTypeName;

    public UserViewData(int id, String viewId, String viewType, String viewName, int level, String image) {
        this.id = id;
        this.sViewId = viewId;
        this.sViewType = viewType;
        this.sViewName = viewName;
        this.lViewLevel = level;
        this.sImageName = image;
    }
}

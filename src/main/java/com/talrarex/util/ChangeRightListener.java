package com.talrarex.util;

/**
 * Told when a right of a user or of a group was granted or taken away, e.g. to drop what was
 * worked out from the old rights. {@link com.talrarex.database.authorization.RightsManager} finds
 * the implementations in the application's packages and tells each of them.
 */
public interface ChangeRightListener {

    /**
     * @param resourceId the user name, or the group id when isGroup is set
     */
    void rightChanged(String resourceId, boolean isGroup);
}

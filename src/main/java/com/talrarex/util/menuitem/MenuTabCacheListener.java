/*
 * Reacts to a rights change by clearing cached menu tabs. A group id is expanded to its member
 * user names through the user finder, and the MenuTabCache entry of each member is cleared and
 * logged. A plain user id is cleared directly.
 */
package com.talrarex.util.menuitem;

import com.google.common.collect.Lists;
import com.talrarex.util.ChangeRightListener;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener clear cache of menu items
 * <p/>
 * Clear cache menu for users and users in group then change rights
 */
public class MenuTabCacheListener implements ChangeRightListener {

    private static Logger log = LoggerFactory.getLogger(MenuTabCacheListener.class);

    @Override
    public void rightChanged(String resourceId, boolean isGroup) {
        if (isGroup) {
            cleanCacheForAllUsersInGroup(resourceId);
        } else {
            clearCacheForUser(resourceId);
        }
    }


    /**
     * The group id is wrapped in a one-element list for the finder; a user name returned twice is
     * cleared twice.
     */
    private void cleanCacheForAllUsersInGroup(String groupId) {
        UserFinder userFinder = FinderFactory.getUserFinder();
        List<String> users = userFinder.findUserNamesByGroups(
                Lists.newArrayList(groupId));

        // A group with no members only logs the group id, and nothing is cleared.
        if (users.isEmpty()) {
            log.info("Users not found for group: {}", groupId);
            return;
        }

        for (String userId : users) {
            clearCacheForUser(userId);
        }
    }

    private void clearCacheForUser(String userId) {
        MenuTabCache.clear(userId);
        log.info("Cache was clearing for user: {}", userId);
    }

}

package com.talrarex.util.menuitem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The menu items of each user, kept once worked out from the user's rights until they are
 * cleared, e.g. when the user's rights change.
 */
public class MenuTabCache {

    /**
     * Shared by all threads and keyed by user name.
     */
    private static final Map<String, List<?>> MENU_ITEMS = new ConcurrentHashMap<>();

    private MenuTabCache() {
    }

    /**
     * The user's cached menu items, or those the loader works out for the user (then kept).
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> get(String username, Function<String, List<T>> loader) {
        // Unchecked cast: a user's items must always be asked for with the same element type.
        List<T> items = (List<T>) MENU_ITEMS.get(username);
        if (items == null) {
            // not computeIfAbsent: the loader may clear this user's entry itself
            items = loader.apply(username);
            // ConcurrentHashMap refuses nulls, so the loader must return a list and the user name
            // must not be null. Two threads missing at once may both run the loader, and the last
            // put is kept.
            MENU_ITEMS.put(username, items);
        }
        return items;
    }

    public static void clear(String username) {
        // The next get for the user runs the loader again.
        MENU_ITEMS.remove(username);
    }
}

package com.valdador.pwfl.administration.user;

import java.util.regex.Pattern;

/**
 * Rules for user names.
 */
public final class UserValidator {

    /**
     * Letters, digits, '.', '_', '-' and '@', optionally after a domain prefix ending in '/', e.g.
     * "jan.kowalski" or "DOM/jan.kowalski". Spaces, quotes and the list separator ';' are refused.
     */
    private static final Pattern USER_NAME = Pattern.compile("([\\p{L}\\p{N}._@-]+/)?[\\p{L}\\p{N}._@-]+");

    private UserValidator() {
    }

    public static boolean isUserNameValid(String userName) {
        // null is refused rather than throwing. The whole name must fit and may hold at most one
        // '/', so "A/B/c" and "a b" are refused.
        return userName != null && USER_NAME.matcher(userName).matches();
    }
}

package com.valdador.pwfl.administration.user;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the request handling keeps of a signed-in user. A name without a user record is anonymous.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UserInfo {

    private final String userName;
    private final String fullName;
    private final boolean active;
    private final boolean anonymous;

    public static UserInfo fromEntity(User user) {
        // The full name follows User.getFullName, so it may be empty.
        return new UserInfo(user.getUserName(), user.getFullName(), user.isActive(), false);
    }

    /** A session user that has no user record. */
    public static UserInfo anonymous(String userName) {
        // The name doubles as the full name, and an anonymous user counts as active.
        return new UserInfo(userName, userName, true, true);
    }
}

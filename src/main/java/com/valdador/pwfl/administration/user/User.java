package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Position;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the system. Users live in the engine's user table (usertable), so the engine and the
 * application always see the same users; the object id is the engine's oid. Two users are equal
 * when their user names are.
 */
@Getter
@Setter
public class User {

    private Long objectId;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    private String number;
    /**
     * New users start active.
     */
    private boolean active = true;
    /** The positions the user holds. */
    private Set<Position> positions = new HashSet<>();
    /** The engine groups the user belongs to (usergrouptable). */
    private Set<UserGroup> groups = new HashSet<>();
    /** Per-user settings by name, as {@link UserSettingsService} stores them. */
    private Map<String, String> settings = new HashMap<>();

    /**
     * First and last name separated by a space, e.g. "John Doe"; a missing part is left out.
     */
    public String getFullName() {
        // Null and empty parts are skipped. First name "John" with a null last name gives "John";
        // both missing give "", never null.
        StringBuilder fullName = new StringBuilder();
        for (String part : new String[]{getFirstName(), getLastName()}) {
            if (part != null && !part.isEmpty()) {
                if (fullName.length() > 0) {
                    fullName.append(' ');
                }
                fullName.append(part);
            }
        }
        return fullName.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }
        // A user without a name equals only itself. Compared by name alone, so two objects for one
        // user, loaded in different sessions, are equal.
        return getUserName() != null && getUserName().equals(((User) other).getUserName());
    }

    @Override
    public int hashCode() {
        // Uses the same name that equals compares, so renaming a user held in a HashSet makes the
        // entry unreachable.
        return Objects.hashCode(getUserName());
    }

    @Override
    public String toString() {
        return "User[" + getUserName() + "]";
    }
}

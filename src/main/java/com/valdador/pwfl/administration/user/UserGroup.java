package com.valdador.pwfl.administration.user;

import lombok.Getter;
import lombok.Setter;

/**
 * A group of users, kept in the engine's group table (grouptable); its members are the users whose
 * groups contain it (usergrouptable).
 */
@Getter
@Setter
public class UserGroup {

    /**
     * Members are reached from User.groups; the group keeps no set of its users.
     */
    private Long id;
    /** The group's identifier, e.g. "accounting". */
    private String name;
    private String description;
}

package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A position in an organisational unit, held by at most one user. Its higher position is the
 * superior's position; the roles it carries decide which tasks its user gets.
 */
@Getter
@Setter
public class Position {

    private Long id;
    private String name;
    private String symbol;
    /**
     * Null while no user holds the position.
     */
    private User user;
    private Position higherPosition;
    private OrganizationalUnit organizationalUnit;
    /**
     * Starts empty, so roles can be added without a null check.
     */
    private Set<Role> roles = new HashSet<>();
}

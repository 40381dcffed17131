package com.valdador.pwfl.administration.structure;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A unit of the organisation, e.g. a department; units form a tree through their parent unit. Two
 * units are equal when their symbols are.
 */
@Getter
@Setter
public class OrganizationalUnit {

    private Long id;
    private String symbol;
    private String name;
    private OrganizationalUnit parent;
    /** The units directly below this one. */
    private Set<OrganizationalUnit> subOus = new HashSet<>();

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrganizationalUnit)) {
            return false;
        }
        // Units are compared through their symbols, so a unit with a null symbol equals only
        // itself.
        return getSymbol() != null && getSymbol().equals(((OrganizationalUnit) other).getSymbol());
    }

    @Override
    public int hashCode() {
        // Hashed by symbol, so changing the symbol of a unit already held in a HashSet, such as
        // subOus, leaves it unfindable there.
        return Objects.hashCode(getSymbol());
    }
}

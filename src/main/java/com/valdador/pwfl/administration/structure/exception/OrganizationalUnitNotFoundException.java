package com.valdador.pwfl.administration.structure.exception;

/**
 * Thrown when no organisational unit of the given id exists.
 */
public class OrganizationalUnitNotFoundException extends Exception {

    /**
     * Checked, so callers of getSubOrganizationalUnits must handle an unknown id.
     */
    public OrganizationalUnitNotFoundException(String message) {
        super(message);
    }
}

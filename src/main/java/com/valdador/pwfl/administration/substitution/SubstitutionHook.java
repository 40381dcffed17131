package com.valdador.pwfl.administration.substitution;

/**
 * A hook through which plugins decide whether the substitutes of a user get the user's tasks of a
 * process definition.
 */
public interface SubstitutionHook {

    /**
     * true lets the substitutes of userName get that user's tasks of processDefId; false keeps
     * them out.
     */
    boolean shouldAssign(String userName, String processDefId);
}

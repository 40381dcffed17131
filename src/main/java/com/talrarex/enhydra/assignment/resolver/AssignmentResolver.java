package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;

import java.util.List;

/**
 * One way of finding the users an activity is assigned to. Null means the resolver does not apply
 * and the next one is asked; a list, even an empty one, is the answer.
 */
public interface AssignmentResolver {

    /**
     * Returning an empty list ends the search with no users; return null to let later resolvers
     * try.
     */
    List<User> resolveAssignments(AssignmentContext context);
}

/*
 * Resolves assignees as the users occupying every position found for the context's role, logging
 * and skipping positions that have no user.
 */
package com.talrarex.enhydra.assignment.resolver;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAssignmentResolver implements AssignmentResolver {

    private static final Logger logger = LoggerFactory.getLogger(DefaultAssignmentResolver.class);

    @Override
    public List<User> resolveAssignments(AssignmentContext context) {
        PositionFinder positionFinder = FinderFactory.getPositionFinder();
        Role role = context.getRole();
        // Positions are looked up by the role's id, so a null role from the context fails here
        // with a NullPointerException.
        List<Position> positions = positionFinder.findByRole(role.getId());

        logger.info("Found {} matching positions with role [{}]", positions.size(), role);

        // No de-duplication: a user holding two matching positions is added twice, in the finder's
        // position order.
        List<User> assignments = new ArrayList<>();
        for (Position position : positions) {
            User user = position.getUser();
            if (user != null) {
                assignments.add(user);
            }
            else {
                // Vacant positions are only logged, so the result can be empty but is never null.
                logger.info("Position [{}:{}] is empty", position.getName(), position.getSymbol());
            }
        }

        return assignments;
    }
}

package com.talrarex.enhydra.assignment.resolver.support;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Criteria the assignment resolvers search users and organizational units with. The user criteria
 * join positions, so callers make their results distinct.
 */
public final class AssignmentCriterias {

    /**
     * Holds only static criteria factories, so it is never instantiated.
     */
    private AssignmentCriterias() {
    }

    /** Users by user name. */
    public static DetachedCriteria usersCriteria(String[] userNames) {
        return DetachedCriteria.forClass(User.class).add(Restrictions.in("userName", userNames));
    }

    /** Users holding a position that carries the role. */
    public static DetachedCriteria roleCriteria(Role role) {
        // A user holding the role through two positions matches once per position, which is why
        // callers make the results distinct.
        return DetachedCriteria.forClass(User.class)
                .createAlias("positions", "position")
                .createAlias("position.roles", "role")
                .add(Restrictions.eq("role.id", role.getId()));
    }

    /** Users holding a position that is the higher position of a position of the named users. */
    public static DetachedCriteria superiorCriteria(String[] userNames) {
        return DetachedCriteria.forClass(User.class)
                .createAlias("positions", "position")
                .add(Subqueries.propertyIn("position.id", higherPositionIds(userNames)));
    }

    /** As {@link #superiorCriteria(String[])}, with the superior's position carrying the role. */
    public static DetachedCriteria superiorRoleCriteria(String[] userNames, Role role) {
        // The role alias hangs on the "position" alias of superiorCriteria, so the role must be on
        // the superior's position, not on any position the user holds.
        return superiorCriteria(userNames)
                .createAlias("position.roles", "role")
                .add(Restrictions.eq("role.id", role.getId()));
    }

    /** Organizational units by symbol. */
    public static DetachedCriteria organizationalUnitBySymbolCriteria(String[] symbols) {
        return DetachedCriteria.forClass(OrganizationalUnit.class).add(Restrictions.in("symbol", symbols));
    }

    /** Organizational units by name. */
    public static DetachedCriteria organizationalUnitByNameCriteria(String[] names) {
        return DetachedCriteria.forClass(OrganizationalUnit.class).add(Restrictions.in("name", names));
    }

    private static DetachedCriteria higherPositionIds(String[] userNames) {
        // The alias "subordinate" keeps this subquery's paths apart from the outer "position"
        // alias.
        return DetachedCriteria.forClass(Position.class, "subordinate")
                .createAlias("subordinate.user", "subordinateUser")
                .add(Restrictions.in("subordinateUser.userName", userNames))
                .add(Restrictions.isNotNull("subordinate.higherPosition"))
                .setProjection(Projections.property("subordinate.higherPosition.id"));
    }
}

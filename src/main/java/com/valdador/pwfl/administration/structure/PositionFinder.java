package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.FetchPaths;

import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads positions. The optional fetch arguments name associations to load with them, as property
 * paths such as "roles" or "higherPosition.user".
 */
@Repository
@Transactional(readOnly = true)
public class PositionFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** The positions carrying the role. */
    public List<Position> findByRole(Long roleId) {
        // The alias joins the roles, so a position matches once per matching role row; find folds
        // the repeats.
        return find(DetachedCriteria.forClass(Position.class)
                .createAlias("roles", "roles")
                .add(Restrictions.eq("roles.id", roleId)));
    }

    /** The positions the user holds. */
    public List<Position> findByUserName(String userName, String... fetch) {
        return find(DetachedCriteria.forClass(Position.class)
                .createAlias("user", "user")
                .add(Restrictions.eq("user.userName", userName)), fetch);
    }

    /** The positions of the organisational units with the symbols. */
    public List<Position> findByOUSymbols(List<String> symbols, String[] fetch) {
        // An empty in-list would give invalid SQL "in ()", so no query is run.
        if (symbols.isEmpty()) {
            return Collections.emptyList();
        }
        return find(DetachedCriteria.forClass(Position.class)
                .createAlias("organizationalUnit", "ou")
                .add(Restrictions.in("ou.symbol", symbols)), fetch);
    }

    /** The positions of the name. */
    public List<Position> findByName(String name, String[] fetch) {
        return find(DetachedCriteria.forClass(Position.class).add(Restrictions.eq("name", name)), fetch);
    }

    /**
     * Runs the criteria as given, with no ordering, no distinct and no fetch paths added.
     */
    @SuppressWarnings("unchecked")
    public List<Position> findByCriteria(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    }

    /** The position of the id, or null. */
    public Position getPosition(Long id, String[] fetch) {
        // get returns null for an unknown id.
        return FetchPaths.initialize(sessionFactory, (Position) sessionFactory.getCurrentSession().get(Position.class, id), fetch);
    }

    private List<Position> find(DetachedCriteria criteria, String... fetch) {
        // DISTINCT_ROOT_ENTITY removes the duplicate roots that the joins yield, in memory after
        // the query. The order by symbol and the transformer are set on the caller's criteria
        // object itself.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).addOrder(Order.asc("symbol"));
        return FetchPaths.initializeAll(sessionFactory, findByCriteria(criteria), fetch);
    }
}

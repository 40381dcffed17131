package com.valdador.pwfl.administration.user;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads users: by role, position, organisational unit, name, e-mail address and group, or by
 * criteria on {@link User}.
 */
@Repository
@Transactional(readOnly = true)
public class UserFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** The users holding a position that carries the role. */
    public List<User> findByRoleId(Long roleId) {
        // The joins yield a user once per matching position and role; findDistinct folds those.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class)
                .createAlias("positions", "positions")
                .createAlias("positions.roles", "roles")
                .add(Restrictions.eq("roles.id", roleId));
        return findDistinct(dc);
    }

    /** The users holding any of the positions. */
    public List<User> findByPositionIds(List<Long> positionIds) {
        // An empty in-list would give invalid SQL "in ()", so no query is run.
        if (positionIds.isEmpty()) {
            return Collections.emptyList();
        }
        DetachedCriteria dc = DetachedCriteria.forClass(User.class)
                .createAlias("positions", "positions")
                .add(Restrictions.in("positions.id", positionIds));
        return findDistinct(dc);
    }

    /** The users holding a position in the organisational unit of the symbol. */
    public List<User> findByOU(String symbol) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class)
                .createAlias("positions", "positions")
                .createAlias("positions.organizationalUnit", "ou")
                .add(Restrictions.eq("ou.symbol", symbol));
        return findDistinct(dc);
    }

    /**
     * Runs the criteria as given, with no distinct and no ordering added.
     */
    @SuppressWarnings("unchecked")
    public List<User> findByCriteria(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(session()).list();
    }

    /** One page of the users the criteria select: at most limit users from position start on. */
    @SuppressWarnings("unchecked")
    public List<User> findByCriteria(DetachedCriteria criteria, int start, int limit) {
        // start is zero-based. start 20 with limit 10 gives the 21st to 30th user in the
        // criteria's order; without an order the page content is up to the database.
        return criteria.getExecutableCriteria(session()).setFirstResult(start).setMaxResults(limit).list();
    }

    /** The number of users the criteria select. */
    public long count(DetachedCriteria criteria) {
        // rowCount replaces the selected columns for this query only.
        Number count = (Number) criteria.setProjection(Projections.rowCount())
                .getExecutableCriteria(session()).uniqueResult();
        // Puts the criteria back to selecting users, so it can be listed after counting, e.g. for
        // a page. The transformer becomes ROOT_ENTITY whatever it was before.
        criteria.setProjection(null).setResultTransformer(Criteria.ROOT_ENTITY);
        return count.longValue();
    }

    /**
     * The user whose name equals the given one in any letter case, or null; with onlyActive,
     * inactive users are not looked at.
     */
    public User findByUserNameIgnoreCase(String userName, boolean onlyActive) {
        // When several names differ only in case, ordering by userName makes the first in sort
        // order win, every time.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class)
                .add(Restrictions.eq("userName", userName).ignoreCase())
                .addOrder(Order.asc("userName"));
        if (onlyActive) {
            dc.add(Restrictions.eq("active", true));
        }
        List<User> users = findByCriteria(dc);
        return users.isEmpty() ? null : users.get(0);
    }

    /** The user with the e-mail address, compared in any letter case. */
    public Optional<User> findByEmail(String email) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class)
                .add(Restrictions.eq("email", email).ignoreCase())
                .addOrder(Order.asc("userName"));
        // Several users may share an address; the first by user name is returned.
        return findByCriteria(dc).stream().findFirst();
    }

    /** The names of the members of any of the groups, sorted. */
    @SuppressWarnings("unchecked")
    public List<String> findUserNamesByGroups(List<String> groupNames) {
        // An empty in-list would give invalid SQL "in ()", so no query is run.
        if (groupNames.isEmpty()) {
            return Collections.emptyList();
        }
        return session().createQuery("select distinct u.userName from User u join u.groups g"
                        + " where g.name in (:groups) order by u.userName")
                .setParameterList("groups", groupNames)
                .list();
    }

    private List<User> findDistinct(DetachedCriteria criteria) {
        // The transformer and the order are set on the caller's criteria object itself.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).addOrder(Order.asc("userName"));
        return findByCriteria(criteria);
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }
}

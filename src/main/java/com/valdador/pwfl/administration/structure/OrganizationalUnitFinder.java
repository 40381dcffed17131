package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.support.FetchPaths;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads organisational units. The optional fetch arguments name associations to load with them,
 * as property paths such as "subOus".
 */
@Repository
@Transactional(readOnly = true)
public class OrganizationalUnitFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /** The unit of the symbol, or null. */
    public OrganizationalUnit findBySymbol(String symbol, String... fetch) {
        // uniqueResult gives null when no unit has the symbol and throws when more than one has
        // it.
        OrganizationalUnit unit = (OrganizationalUnit) sessionFactory.getCurrentSession()
                .createQuery("from OrganizationalUnit ou where ou.symbol = :symbol")
                .setString("symbol", symbol)
                .uniqueResult();
        return FetchPaths.initialize(sessionFactory, unit, fetch);
    }

    /** The units of the name. */
    @SuppressWarnings("unchecked")
    public List<OrganizationalUnit> findByName(String name, String... fetch) {
        List<OrganizationalUnit> units = sessionFactory.getCurrentSession()
                .createQuery("from OrganizationalUnit ou where ou.name = :name order by ou.symbol")
                .setString("name", name)
                .list();
        return FetchPaths.initializeAll(sessionFactory, units, fetch);
    }

    /** The units in which the user holds a position. */
    @SuppressWarnings("unchecked")
    public List<OrganizationalUnit> findByUserName(String userName) {
        // distinct, because a user holding several positions in one unit would otherwise get that
        // unit once per position.
        return sessionFactory.getCurrentSession()
                .createQuery("select distinct ou from Position p join p.organizationalUnit ou"
                        + " where p.user.userName = :userName order by ou.symbol")
                .setString("userName", userName)
                .list();
    }

    /**
     * All units below the unit of the id, at any depth, nearer ones first; not the unit itself.
     */
    public List<OrganizationalUnit> getSubOrganizationalUnits(Long id) throws OrganizationalUnitNotFoundException {
        // get returns null for an unknown id, which is turned into the checked exception rather
        // than an empty list.
        OrganizationalUnit unit = (OrganizationalUnit) sessionFactory.getCurrentSession().get(OrganizationalUnit.class, id);
        if (unit == null) {
            throw new OrganizationalUnitNotFoundException("There is no organizational unit of id " + id);
        }
        List<OrganizationalUnit> subUnits = new ArrayList<>();
        // Breadth-first: the queue starts with the direct children, and each polled unit appends
        // its own children. For A with children B and C, where B has child D, the result is B, C,
        // D.
        Deque<OrganizationalUnit> toVisit = new ArrayDeque<>(unit.getSubOus());
        while (!toVisit.isEmpty()) {
            OrganizationalUnit subUnit = toVisit.poll();
            subUnits.add(subUnit);
            toVisit.addAll(subUnit.getSubOus());
        }
        return subUnits;
    }
}

/*
 * Builds a small organization in one transaction and checks the user, position and
 * organizational-unit finders against it. The organization is three nested units, a role, and
 * three users whose positions are chained to superiors. The checks cover case-insensitive lookups,
 * active-only filtering, sub-unit listing and paged criteria queries. Every name starts with a
 * random tag, so the data cannot clash with other rows, and deleteTagged removes it by that prefix
 * in the finally block. The ids needed after setup leave the transaction in an Object array.
 */
package com.valdador.pwfl.administration.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.util.PositionInfo;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Test;

class StructureFindersTest {

    /**
     * Unit A holds unit B, which holds C. The boss holds a position in A, Alice one in B under the
     * boss's position with the clerk role, Bob (inactive) one in C under Alice's position.
     */
    @Test
    void findsUsersByRolePositionUnitAndNameAndSuperiorsAndSubUnits() throws Exception {
        TestContext.start();
        // "t" plus eight hex characters from a random UUID; it holds no SQL wildcard, so the
        // "tag%" cleanup patterns match only this test's rows.
        String tag = "t" + UUID.randomUUID().toString().substring(0, 8);
        // Slot 0 holds unit A's id, slot 1 the clerk role's id and slot 2 Bob's position id; the
        // asserts below cast them back to Long.
        Object[] ids = TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Object[]>) session -> {
            OrganizationalUnit a = unit(session, tag + "A", null);
            OrganizationalUnit b = unit(session, tag + "B", a);
            OrganizationalUnit c = unit(session, tag + "C", b);
            Role clerk = TestEngine.role(session, tag, tag + "_proc", "clerk");
            Position bossPosition = position(session, tag + "P1", user(session, tag + "boss", true), null, a);
            Position alicePosition = position(session, tag + "P2", user(session, tag + "Alice", true), bossPosition, b);
            // Only Alice's position gets the role, so findByRoleId must return her alone.
            alicePosition.getRoles().add(clerk);
            Position bobPosition = position(session, tag + "P3", user(session, tag + "bob", false), alicePosition, c);
            return new Object[]{a.getId(), clerk.getId(), bobPosition.getId()};
        });
        try {
            UserFinder userFinder = FinderFactory.getUserFinder();
            assertEquals(Collections.singletonList(tag + "Alice"), names(userFinder.findByRoleId((Long) ids[1])));
            assertEquals(Collections.singletonList(tag + "bob"), names(userFinder.findByPositionIds(Arrays.asList((Long) ids[2]))));
            assertEquals(Collections.singletonList(tag + "Alice"), names(userFinder.findByOU(tag + "B")));
            // The whole name is upper-cased here, tag included, so the lookup must ignore case
            // throughout.
            assertEquals(tag + "Alice", userFinder.findByUserNameIgnoreCase(tag.toUpperCase() + "ALICE", true).getUserName());
            assertEquals(tag + "bob", userFinder.findByUserNameIgnoreCase(tag + "BOB", false).getUserName());
            // With true, inactive Bob is not found, while with false he is, so the flag limits the
            // lookup to active users.
            assertNull(userFinder.findByUserNameIgnoreCase(tag + "BOB", true));

            // the superior is read after the finder's transaction, through the fetched paths
            List<Position> alicePositions = FinderFactory.getPositionFinder()
                    .findByUserName(tag + "Alice", "higherPosition", "higherPosition.user");
            assertEquals(tag + "boss", alicePositions.get(0).getHigherPosition().getUser().getUserName());
            // The position is loaded with its superior, unit, roles and user fetched, so
            // PositionInfo can read all of them.
            PositionInfo aliceInfo = PositionInfo.convertFromPosition(FinderFactory.getPositionFinder().getPosition(
                    alicePositions.get(0).getId(), new String[]{"higherPosition", "organizationalUnit", "roles", "user"}), false);
            // Each name shows as the symbol, " - ", then the name, and the helpers below name a
            // position "Position " plus its symbol; for a tag T the superior shows as "TP1 -
            // Position TP1".
            assertEquals(tag + "P1 - Position " + tag + "P1", aliceInfo.getM_sPositionHigherPositionName());
            assertEquals(tag + "B - Unit " + tag + "B", aliceInfo.getM_sPositionOrganizationalUnitName());
            // With its one role, the position's role field holds just "clerk".
            assertEquals("clerk", aliceInfo.getM_sPositionRoleIds());
            assertEquals(tag + "Alice", aliceInfo.getUserName());
            assertEquals(Collections.singletonList(tag + "B"), FinderFactory.getOrganizationalUnitFinder()
                    .findByUserName(tag + "Alice").stream().map(OrganizationalUnit::getSymbol).collect(Collectors.toList()));

            // The sub-units of A reach down through B to C, and A itself is not included.
            Set<String> subUnits = FinderFactory.getOrganizationalUnitFinder().getSubOrganizationalUnits((Long) ids[0])
                    .stream().map(OrganizationalUnit::getSymbol).collect(Collectors.toSet());
            assertEquals(new HashSet<>(Arrays.asList(tag + "B", tag + "C")), subUnits);
            // An id that no unit has, such as -1, raises the not-found exception rather than
            // giving an empty set.
            assertThrows(OrganizationalUnitNotFoundException.class,
                    () -> FinderFactory.getOrganizationalUnitFinder().getSubOrganizationalUnits(-1L));

            // second page of one, by name; the count ignores paging
            List<User> page = userFinder.findByCriteria(byTag(tag).addOrder(Order.asc("userName")), 1, 1);
            assertEquals(Collections.singletonList(tag + "bob"), names(page));
            // A fresh criteria is built for the count, and it matches all three tagged users.
            assertEquals(3, userFinder.count(byTag(tag)));

            User bob = page.get(0);
            com.talrarex.util.UserInfo info = com.talrarex.util.UserInfo.fromEntity(bob);
            assertEquals(tag + "bob", info.getM_sUserName());
            assertEquals("First", info.getM_sUserFirstName());
            assertEquals(tag + "bobLast", info.getM_sUserLastName());
            assertEquals(tag + "bob@example.com", info.getM_sUserEmail());
            assertEquals("N-" + tag + "bob", info.getM_sUserNumber());
            // Bob was saved inactive.
            assertFalse(info.getActive());
            // The user was given no groups, and the info reports that as null.
            assertNull(info.getM_sUserGroups());
        } finally {
            deleteTagged(tag);
        }
    }

    /** Removes the positions, roles, users and units whose names start with the tag. */
    static void deleteTagged(String tag) {
        // Positions point at each other through higherpositionid and units through parent_id, so
        // those links are cleared first; positions are then deleted before the users and units
        // they refer to.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            for (String sql : new String[]{
                    "update pm_positions set higherpositionid = null where positionsymbol like :tag",
                    "delete from pm_positions where positionsymbol like :tag",
                    "delete from pm_role where packageid like :tag",
                    "delete from usertable where userid like :tag",
                    "update pm_organizationalunits set parent_id = null where organizationalunitsymbol like :tag",
                    "delete from pm_organizationalunits where organizationalunitsymbol like :tag"}) {
                // Each statement is bound to the tag plus "%", a prefix match.
                session.createSQLQuery(sql).setString("tag", tag + "%").executeUpdate();
            }
        });
    }

    private static DetachedCriteria byTag(String tag) {
        // Case-insensitive prefix match on the user name; it selects the three users created
        // above.
        return DetachedCriteria.forClass(User.class).add(Restrictions.ilike("userName", tag + "%"));
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toList());
    }

    /**
     * Saves a unit named "Unit " plus its symbol under the given parent, which is null for the top
     * unit.
     */
    private static OrganizationalUnit unit(Session session, String symbol, OrganizationalUnit parent) {
        OrganizationalUnit unit = new OrganizationalUnit();
        unit.setSymbol(symbol);
        unit.setName("Unit " + symbol);
        unit.setParent(parent);
        session.save(unit);
        return unit;
    }

    private static User user(Session session, String userName, boolean active) {
        User user = new User();
        user.setUserName(userName);
        user.setFirstName("First");
        user.setLastName(userName + "Last");
        user.setEmail(userName + "@example.com");
        user.setNumber("N-" + userName);
        user.setActive(active);
        session.save(user);
        return user;
    }

    /**
     * Saves a position named "Position " plus its symbol; higher is null at the top of the chain.
     */
    private static Position position(Session session, String symbol, User user, Position higher, OrganizationalUnit unit) {
        Position position = new Position();
        position.setSymbol(symbol);
        position.setName("Position " + symbol);
        position.setUser(user);
        position.setHigherPosition(higher);
        position.setOrganizationalUnit(unit);
        session.save(position);
        return position;
    }
}

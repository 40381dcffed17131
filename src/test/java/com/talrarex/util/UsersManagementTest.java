/*
 * Checks the user, role, group, superior and unit lookups of UsersManagement against a running
 * engine and database. The test loads a one-process package with a package-level role "boss" and a
 * process-level role "clerk". In one Hibernate transaction it builds a two-level unit tree with
 * three positions, then writes group, membership and participant-mapping rows by raw SQL. After
 * that it compares each lookup with the expected users. A finally block deletes every row it
 * created, child rows before the rows they reference.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UsersManagementTest {

    /**
     * Base-36 token from the nano clock; every name below ends with it, so repeated runs create
     * distinct rows and the cleanup can match exactly this run's rows.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "umpkg_" + RUN;

    private static final String PROC = "umproc_" + RUN;

    private static final String BOSS = "umboss_" + RUN;

    private static final String ANN = "umann_" + RUN;

    private static final String BOB = "umbob_" + RUN;

    private static final String GROUP = "umgroup_" + RUN;

    @Test
    void usersRolesParticipantsSuperiorsAndUnits() throws Exception {
        // The engine has to be running before the package is loaded and before any transaction is
        // opened.
        TestEngine.start();
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\"><Participants>"
                + "<Participant Id=\"boss\" Name=\"Boss\"><ParticipantType Type=\"ROLE\"/></Participant></Participants>"
                + "<WorkflowProcesses><WorkflowProcess Id=\"" + PROC + "\" Name=\"Users\"><Participants>"
                + "<Participant Id=\"clerk\" Name=\"Clerk\"><ParticipantType Type=\"ROLE\"/></Participant></Participants>"
                + "<Activities><Activity Id=\"a\" Name=\"A\"><Implementation><No/></Implementation>"
                + "<Performer>clerk</Performer></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        // BOSS heads unit P; ANN (roles clerk and boss, listed once for the process) sits in its sub-unit C, BOB in P, both under BOSS
        Long[] ids = TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Long[]>) session -> {
            // The clerk role's id is returned at the end of the transaction so the
            // GetAllUsersForRole check can use it outside the session.
            Role role = TestEngine.role(session, PKG, PROC, "clerk");
            // The parent is saved before the child, whose parent reference points to it.
            OrganizationalUnit parent = unit("P" + RUN, null);
            session.save(parent);
            OrganizationalUnit child = unit("C" + RUN, parent);
            session.save(child);
            Position boss = position(session, BOSS, null, parent);
            // ANN holds both roles, yet GetAllPaticipantsForProcess below still expects each
            // participant only once.
            position(session, ANN, boss, child).getRoles().addAll(Arrays.asList(role, TestEngine.role(session, PKG, PROC, "boss")));
            position(session, BOB, boss, parent);
            // The flush writes the pending user and position rows, so the native insert-select on
            // usertable that follows can see ANN and BOB.
            session.flush();
            session.createSQLQuery("insert into grouptable (groupid) values (:g)").setString("g", GROUP).executeUpdate();
            // Group membership is stored by internal oids, so the user ids are joined to usertable
            // and grouptable to find them.
            session.createSQLQuery("insert into usergrouptable (userid, groupid) select u.oid, g.oid from usertable u,"
                    + " grouptable g where u.userid in (:u) and g.groupid = :g").setParameterList("u", Arrays.asList(ANN, BOB))
                    .setString("g", GROUP).executeUpdate();
            // ANN is mapped to PROC directly, and the group is mapped to PROC_other. So ANN
            // reaches both definitions, while BOB reaches only PROC_other through the group.
            session.createSQLQuery("insert into participantmappings (packageid, processdefinitionid, participantid, username,"
                    + " isgroupuser) values (:p, :d, 'clerk', :a, false), (:p, :o, 'clerk', :g, true)")
                    .setString("p", PKG).setString("d", PROC).setString("o", PROC + "_other").setString("a", ANN)
                    .setString("g", GROUP).executeUpdate();
            return new Long[] {role.getId(), parent.getId()};
        });
        try {
            UsersManagement management = new UsersManagement();
            // Sorted because the order in which group members are returned is not part of the
            // check.
            assertEquals(Arrays.asList(ANN, BOB), sorted(management.GetAllUsersForGroup(GROUP)));
            assertEquals(Collections.singletonList(ANN), management.GetAllUsersForRole(ids[0]));
            assertEquals(Collections.singletonList(ANN), management.GetAllUsersForProcess(PROC));
            // The package-level participant "boss" comes before the process-level "clerk".
            assertEquals(Arrays.asList("boss", "clerk"), ((List<?>) management.GetAllPaticipantsForProcess(PROC)).stream()
                    .map(participant -> ((ParticipantInfo) participant).getId()).collect(Collectors.toList()));
            assertEquals(Arrays.asList(PROC, PROC + "_other"), management.GetAllProcessDefinitionForUser(ANN));
            assertEquals(Collections.singletonList(PROC + "_other"), management.GetAllProcessDefinitionForUser(BOB));
            // ANN's superior comes from the higher position set in position(); BOSS has no higher
            // position, so the list is empty.
            assertEquals(Collections.singletonList(BOSS), UsersManagement.getUserSuperior(ANN));
            assertEquals(Collections.emptyList(), UsersManagement.getUserSuperior(BOSS));
            // BOB and BOSS share unit P; ANN sits in sub-unit C and is not listed.
            assertEquals(Arrays.asList(BOB, BOSS), sorted(UsersManagement.getAllUsersInUserOu(BOB)));
            // these users have no first or last name, and are still listed by name
            assertEquals(" ", UsersManagement.getAllUserIdRealNamePairs(true).get(ANN));
            // The units are read inside a transaction. For parent P the only sub-unit returned is
            // C.
            assertEquals(Collections.singletonList("C" + RUN), TransactionWrapper.get().doInHibernateTransaction(
                    (TransactionWrapper.HibernateCallable<List<String>>) session -> UsersManagement
                            .getAllSubOuForOUs(Collections.singletonList(ids[1])).stream()
                            .map(OrganizationalUnit::getSymbol).collect(Collectors.toList())));
        } finally {
            // Deletion order: mappings, then memberships before their group, positions before
            // units, child unit C before parent P, roles, and users last.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from participantmappings where packageid = :p").setString("p", PKG)
                        .executeUpdate();
                session.createSQLQuery("delete from usergrouptable where groupid in (select oid from grouptable"
                        + " where groupid = :g)").setString("g", GROUP).executeUpdate();
                session.createSQLQuery("delete from grouptable where groupid = :g").setString("g", GROUP).executeUpdate();
                // The pattern matches position symbols that start with "p" and end with this run's
                // token.
                session.createSQLQuery("delete from pm_positions where positionsymbol like :s").setString("s", "p%" + RUN)
                        .executeUpdate();
                session.createSQLQuery("delete from pm_organizationalunits where organizationalunitsymbol = :s")
                        .setString("s", "C" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_organizationalunits where organizationalunitsymbol = :s")
                        .setString("s", "P" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_role where packageid = :p").setString("p", PKG).executeUpdate();
                session.createSQLQuery("delete from usertable where userid in (:u)")
                        .setParameterList("u", Arrays.asList(BOSS, ANN, BOB)).executeUpdate();
            });
        }
    }

    /**
     * The symbol doubles as the name. The unit is also added to the parent's sub-unit set, so both
     * sides of the relation agree in memory before it is saved.
     */
    private static OrganizationalUnit unit(String symbol, OrganizationalUnit parent) {
        OrganizationalUnit unit = new OrganizationalUnit();
        unit.setSymbol(symbol);
        unit.setName(symbol);
        unit.setParent(parent);
        if (parent != null) {
            parent.getSubOus().add(unit);
        }
        return unit;
    }

    /**
     * Creates the position for the user under the given superior, then places it in the unit.
     */
    private static Position position(org.hibernate.Session session, String userName, Position higher,
            OrganizationalUnit unit) {
        Position position = TestEngine.position(session, userName, higher);
        position.setOrganizationalUnit(unit);
        return position;
    }

    /**
     * Returns a sorted copy and leaves the input list unchanged.
     */
    private static List<String> sorted(List<String> names) {
        return names.stream().sorted().collect(Collectors.toList());
    }
}

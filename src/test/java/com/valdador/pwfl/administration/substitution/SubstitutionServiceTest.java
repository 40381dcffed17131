/*
 * Exercises the substitution service end to end. Setup creates three users, a process definition
 * and one process instance through SQL, plus a role. The test then creates a substitution in which
 * the deputy stands in for the boss, and checks whom getSubstituteUsersForProcess returns as the
 * substitute is transferred, the period is moved, the process and role limits are lifted, and the
 * substitution is deleted. Each change is written through updateSubstitution before the next
 * lookup. All rows carry a random tag prefix, and the finally block deletes them with "like"
 * patterns.
 */
package com.valdador.pwfl.administration.substitution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

class SubstitutionServiceTest {

    /**
     * One hour in milliseconds, used to set periods around the current time.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    void findsSubstitutesForProcessOnlyInPeriodAndKeepsChanges() throws Exception {
        TestEngine.start();
        String tag = "t" + UUID.randomUUID().toString().substring(0, 8);
        String processId = tag + "_process";
        SubstitutionService service = ServiceFactory.getSubstitutionService();
        Role role = TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Role>) session -> {
            for (String name : new String[]{"boss", "deputy", "other"}) {
                User user = new User();
                user.setUserName(tag + name);
                session.save(user);
            }
            // a process instance of the definition tag_proc, in the engine's tables
            session.createSQLQuery("insert into processdefinitions (name, packageid, processdefinitionid, processdefinitionversion)"
                    + " values (:name, :pkg, :def, '1')").setString("name", tag + "#1#" + tag + "_proc")
                    .setString("pkg", tag).setString("def", tag + "_proc").executeUpdate();
            // The instance row takes its definition's oid and name from the row just inserted,
            // looked up by that name, so the two inserts must run in this order.
            session.createSQLQuery("insert into processes (id, processdefinition, pdefname, created, laststatetime, state)"
                    + " select :id, oid, name, 0, 0, 1000000 from processdefinitions where name = :name")
                    .setString("id", processId).setString("name", tag + "#1#" + tag + "_proc").executeUpdate();
            // Only the role leaves the transaction; the users are fetched again later by name
            // through the user service.
            return TestEngine.role(session, tag, tag + "_proc", "clerk");
        });
        try {
            long now = System.currentTimeMillis();
            Substitution substitution = new Substitution();
            substitution.setSubstituted(ServiceFactory.getUserService().getUser(tag + "boss"));
            substitution.setSubstitute(ServiceFactory.getUserService().getUser(tag + "deputy"));
            substitution.setProcessDefId(tag + "_proc");
            substitution.setRole(role);
            substitution.setStartDate(new Date(now - HOUR));
            substitution.setFinishDate(new Date(now + HOUR));
            Long id = service.createSubstitution(substitution);

            // With the role the substitution was made for, the deputy is returned.
            assertEquals(Collections.singletonList(tag + "deputy"), substitutes(service, tag, processId, role));
            // Asking without a role finds nothing while the substitution is bound to a role.
            assertEquals(Collections.emptyList(), substitutes(service, tag, processId, null));
            assertEquals(1, FinderFactory.getSubstitutionFinder().getAll().stream().filter(s -> s.getId().equals(id)).count());

            // the substitute is handed over to another user
            service.transferSubstitute(tag + "deputy", tag + "other");
            assertEquals(Collections.singletonList(tag + "other"), substitutes(service, tag, processId, role));

            // a period that has ended, and one not yet begun, give no substitutes
            Substitution changed = service.getSubstitution(id);
            // A finish one millisecond before now ends the period.
            changed.setFinishDate(new Date(now - 1));
            service.updateSubstitution(changed);
            assertEquals(Collections.emptyList(), substitutes(service, tag, processId, role));
            // A start an hour ahead with no finish date gives an open period that has not begun.
            changed.setStartDate(new Date(now + HOUR));
            changed.setFinishDate(null);
            service.updateSubstitution(changed);
            assertEquals(Collections.emptyList(), substitutes(service, tag, processId, role));

            // open-ended, for every process and role
            changed.setStartDate(new Date(now - HOUR));
            changed.setProcessDefId(null);
            changed.setRole(null);
            service.updateSubstitution(changed);
            // With process and role both cleared, a lookup with no role finds the substitute, who
            // is still "other" after the transfer.
            assertEquals(Collections.singletonList(tag + "other"), substitutes(service, tag, processId, null));

            service.deleteSubstitution(id);
            // After deletion the service returns null for the id rather than throwing.
            assertNull(service.getSubstitution(id));
            assertEquals(Collections.emptyList(), substitutes(service, tag, processId, role));
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                // Substitutions go before the users and role they name, and processes go before
                // their definitions.
                delete(session, "delete from pm_substitution where substituted like :tag", tag);
                delete(session, "delete from pm_role where packageid like :tag", tag);
                delete(session, "delete from usertable where userid like :tag", tag);
                delete(session, "delete from processes where id like :tag", tag);
                delete(session, "delete from processdefinitions where packageid like :tag", tag);
            });
        }
    }

    /**
     * Names of the boss's substitutes for the process and role, in the order the service returns
     * them.
     */
    private static List<String> substitutes(SubstitutionService service, String tag, String processId, Role role) {
        return service.getSubstituteUsersForProcess(tag + "boss", processId, role).stream()
                .map(User::getUserName).collect(Collectors.toList());
    }

    private static void delete(Session session, String sql, String tag) {
        session.createSQLQuery(sql).setString("tag", tag + "%").executeUpdate();
    }

}

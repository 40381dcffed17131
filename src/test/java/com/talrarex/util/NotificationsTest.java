/*
 * Drives the notification module end to end against the test engine, a local mail server and the
 * real tables. A package with one review activity is loaded, positions, users and a group are
 * created, and create, end and deadline definitions are bound to that activity. A process started
 * in a rolled-back transaction must send nothing. A committed start mails the create template once
 * and keeps pending rows, with resolved recipients, for the other definitions. Moving the
 * activation time back and calling processDeadline mails only the calendar-day deadline, and
 * changing the activity state drops the remaining deadline row. A second test checks day counts
 * and the holiday table per year.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationsTable;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.MailTestData;
import com.valdador.pwfl.test.RefusingGreenMail;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

/**
 * Process notifications: mails sent when an activity is assigned or its deadline passes, and the day counts the deadline
 * rules rest on.
 */
class NotificationsTest {

    /**
     * A base-36 nanosecond stamp appended to every created name, so the LIKE patterns in the
     * cleanup match only this run's users.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static final String PKG = "ntfpkg_" + RUN;

    @Test
    void assignedActivityMailsTemplateAfterCommitOnlyResolvesEachRecipientKindAndMailsPassedDeadlines() throws Exception {
        TestEngine.start();
        String asker = "ntfasker_" + RUN;
        // The asker field starts with the asker user's name, which the @asker@ placeholder prints
        // and the userVariable recipient resolves.
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + PKG + "\">"
                + "<WorkflowProcesses><WorkflowProcess Id=\"ntf\" Name=\"Order\"><DataFields><DataField Id=\"asker\">"
                + "<DataType><BasicType Type=\"STRING\"/></DataType><InitialValue>" + asker + "</InitialValue>"
                + "</DataField></DataFields><Activities>"
                + "<Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation>"
                + "<Performer>clerk</Performer></Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        String clerk = "ntfclerk_" + RUN;
        String reader = "ntfreader_" + RUN;
        String address = reader + "@localhost";
        String boss = "ntfboss_" + RUN;
        String holder = "ntfholder_" + RUN;
        String member1 = "ntfmember1_" + RUN;
        String member2 = "ntfmember2_" + RUN;
        String group = "ntfgroup_" + RUN;
        File template = File.createTempFile("notification", ".html");
        Files.write(template.toPath(), "Process @processtype@ of @processname@".getBytes(StandardCharsets.UTF_8));
        RefusingGreenMail server = new RefusingGreenMail("none@localhost");
        server.start();
        EmailConfiguration account = null;
        // One slot per definition in define order: create, end, deadline, working-day deadline. A
        // slot still null when cleanup runs is skipped.
        Long[] defIds = new Long[4];
        try {
            // The account is made the default configuration and points at the local server's port,
            // so notification mail goes to this server.
            account = MailTestData.saveAccount("ntf " + RUN, server.port(), c -> c.setDefaultConfiguration(true));
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                Role role = TestEngine.role(session, PKG, "ntf", "clerk");
                Position chief = TestEngine.position(session, boss, null);
                // The clerk position sits under the chief position and holds the process's clerk
                // role, which lets the participant and higher-position recipients resolve to clerk
                // and boss.
                TestEngine.position(session, clerk, chief).getRoles().add(role);
                TestEngine.position(session, holder, null);
                for (String member : new String[] {member1, member2, asker}) {
                    User user = new User();
                    user.setUserName(member);
                    session.save(user);
                }
                // The flush gives the three users their rows before the plain SQL below selects
                // them by userid.
                session.flush();
                session.createSQLQuery("insert into grouptable (groupid) values (:g)").setString("g", group)
                        .executeUpdate();
                // Adds every user whose id matches ntfmember%_RUN to the group, which is member1
                // and member2 but not the asker.
                session.createSQLQuery("insert into usergrouptable (userid, groupid) select u.oid, g.oid from usertable"
                        + " u, grouptable g where g.groupid = :g and u.userid like :m").setString("g", group)
                        .setString("m", "ntfmember%_" + RUN).executeUpdate();
                User recipient = new User();
                recipient.setUserName(reader);
                recipient.setEmail(address);
                session.save(recipient);
            });
            DBManagement db = new DBManagement();
            // sent when the activity is created, the process variable filled in; the "end" one is stored with its
            // recipients
            defIds[0] = define(db, "create", "Task " + RUN + " @processtype@ @asker@", template.getPath(),
                    "user=" + reader);
            // the assigned clerk, the clerk's superior, a group less an excluded member, a position's holder, the user
            // a process variable names
            defIds[1] = define(db, "end", "End " + RUN, template.getPath(), "user=" + reader, "participant=",
                    "participanthigherposition=", "allparticipants=", "group=" + group, "!user=" + member2,
                    "position=" + holder, "userVariable=asker");
            // 10 days after the activity started; counted in working days for the second
            defIds[2] = define(db, "deadline", "Late " + RUN, template.getPath(), "user=" + reader);
            defIds[3] = define(db, "deadline", "Late working " + RUN, template.getPath(), "user=" + reader);
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                // Only slots 2 and 3 are touched. Both get the threshold 10, and only slot 3 gets
                // the weekend flag.
                for (int i = 2; i < 4; i++) {
                    NotificationDefTable def = (NotificationDefTable) session.get(NotificationDefTable.class, defIds[i]);
                    def.setConditionVal("10");
                    def.setDontSendOnWeekends(i == 3);
                }
            });

            // startProcess runs in a transaction that then throws, so any create mail tied to that
            // start must not be sent, which the exact count below checks.
            String rolledBack = "none";
            try {
                new SharkTransactionTemplate().execute((transaction, status) -> {
                    Shark.getInstance().startProcess(transaction, PKG, "ntf", "tester",
                            Collections.<String, Object>emptyMap());
                    throw new IllegalStateException("rollback");
                });
            } catch (IllegalStateException expected) {
                rolledBack = expected.getMessage();
            }
            assertEquals("rollback", rolledBack);
            String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                    .startProcess(transaction, PKG, "ntf", "tester", Collections.<String, Object>emptyMap()));

            List<MimeMessage> received = server.awaitInbox(address, 1);
            // The fixed wait gives a mail from the rolled-back start time to arrive, so a count of
            // exactly one means it never came.
            Thread.sleep(11000);
            received = server.inbox(address);
            assertEquals(1, received.size());
            assertEquals("Task " + RUN + " " + processId + " " + asker, received.get(0).getSubject());
            // The template body's placeholders resolve to the process id (@processtype@) and the
            // process name Order (@processname@).
            assertEquals("Process " + processId + " of Order", received.get(0).getContent().toString().trim());
            // The create definition leaves no pending row once sent, while the end row and both
            // deadline rows stay, listed in id order by defIdsOf.
            assertEquals(Arrays.asList(defIds[1].toString(), defIds[2].toString(), defIds[3].toString()),
                    defIdsOf(db, processId));
            NotificationsTable endRow = db.getNotificationsByProcessId(processId).stream()
                    .filter(row -> row.getNotificationDefId().equals(defIds[1].toString())).findFirst().get();
            // The end row's recipients are joined by semicolons: reader directly, clerk as
            // participant, boss as higher position, member1 from the group with member2 excluded,
            // holder by position and asker through the variable. Comparing sets ignores order and
            // repeats.
            assertEquals(new TreeSet<>(Arrays.asList(reader, clerk, boss, member1, holder, asker)),
                    new TreeSet<>(Arrays.asList(endRow.getRecipientUserIds().split(";"))));

            // started 11 days ago: 10 days have passed, 10 working days (two weekends at least) have not
            engineUpdate("update activities set activated = activated - 11 * 86400000 where processid = ?", processId);
            // processDeadline mails the due calendar-day definition and removes its row, leaving
            // the end row and the working-day row.
            new Notifications().processDeadline();
            server.awaitInbox(address, 2);
            received = server.awaitInbox(address, 2);
            assertEquals(2, received.size());
            // Index 1 is the newer message, after the create mail at index 0.
            assertEquals("Late " + RUN, received.get(1).getSubject());
            assertEquals(Arrays.asList(defIds[1].toString(), defIds[3].toString()), defIdsOf(db, processId));
            // the activity closed: its deadline row goes, the row of the "end" definition stays
            engineUpdate("update activities set state = 1000007 where processid = ?", processId);
            // After the state change the working-day row is gone without its deadline having come
            // due.
            new Notifications().processDeadline();
            assertEquals(Collections.singletonList(defIds[1].toString()), defIdsOf(db, processId));
        } finally {
            EmailConfiguration stored = account;
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                // Dependent rows in the three notification tables are deleted before the
                // definition itself.
                for (Long defId : defIds) {
                    if (defId != null) {
                        for (String table : new String[] {"pm_notifications", "pm_notification_proc_act",
                                "pm_notification_recipient"}) {
                            session.createSQLQuery("delete from " + table + " where notificationdefid = :id")
                                    .setLong("id", defId).executeUpdate();
                        }
                        session.createQuery("delete from NotificationDefTable where id = :id").setLong("id", defId)
                                .executeUpdate();
                    }
                }
                session.createSQLQuery("delete from usergrouptable where groupid in (select oid from grouptable where"
                        + " groupid = :g)").setString("g", group).executeUpdate();
                session.createSQLQuery("delete from grouptable where groupid = :g").setString("g", group).executeUpdate();
                // Positions with a superior are removed first and the rest after, so the chief row
                // goes after the clerk row that points at it.
                session.createSQLQuery("delete from pm_positions where positionsymbol like :s and higherpositionid is not"
                        + " null").setString("s", "pntf%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_positions where positionsymbol like :s").setString("s",
                        "pntf%_" + RUN).executeUpdate();
                session.createSQLQuery("delete from pm_role where packageid = :pkg").setString("pkg", PKG)
                        .executeUpdate();
                session.createSQLQuery("delete from usertable where userid like :run").setString("run", "ntf%_" + RUN)
                        .executeUpdate();
            });
            MailTestData.deleteAccount(stored);
            server.stop();
            template.delete();
        }
    }

    /**
     * Lists the definition ids of a process's pending notification rows, sorted numerically by
     * parsing them as longs so that "10" follows "9".
     */
    private static List<String> defIdsOf(DBManagement db, String processId) {
        return db.getNotificationsByProcessId(processId).stream().map(NotificationsTable::getNotificationDefId)
                .sorted(Comparator.comparing(Long::valueOf)).collect(Collectors.toList());
    }

    /**
     * Runs one update with the process id as its only parameter on a plain JDBC connection, beside
     * the engine's own objects.
     */
    private static void engineUpdate(String sql, String processId) {
        TransactionWrapper.get().doInJdbcConnection(connection -> {
            try (PreparedStatement update = connection.prepareStatement(sql)) {
                update.setString(1, processId);
                return update.executeUpdate();
            }
        });
    }

    /** A definition bound to the review activity, with recipients "type=value", "!" marking an excluded one. */
    private static long define(DBManagement db, String condition, String subject, String template, String... recipients) {
        NotificationDefTable def = new NotificationDefTable();
        // Condition plus the run suffix gives the name, so the two deadline definitions share one
        // name.
        def.setName(condition + RUN);
        def.setConditionType(condition);
        def.setSubject(subject);
        def.setTemplatePath(template);
        // The returned id ties the process-activity binding and every recipient row to this
        // definition.
        long id = db.addNotificationDef(def);
        NotificationProcActTable procAct = new NotificationProcActTable();
        procAct.setNotificationDefId(Long.toString(id));
        procAct.setProcessDefId("ntf");
        procAct.setActivityDefId("review");
        db.addNotificationProcAct(procAct);
        for (String entry : recipients) {
            NotificationRecipientTable recipient = new NotificationRecipientTable();
            recipient.setNotificationDefId(Long.toString(id));
            // Every "!" is stripped, then the entry is split at the first "=" only. An empty value
            // such as "participant=" still gives two parts, and an entry without "=" would fail at
            // index 1.
            String[] typeAndValue = entry.replace("!", "").split("=", 2);
            recipient.setRecipientType(typeAndValue[0]);
            recipient.setRecipientVal(typeAndValue[1]);
            // The flag is stored as the text true or false, read from the entry before stripping.
            recipient.setRecipientExcluded(Boolean.toString(entry.startsWith("!")));
            db.addNotificationRecipient(recipient);
        }
        return id;
    }

    @Test
    void countsWorkingAndFreeDaysAndListsTheHolidaysOfAYear() throws Exception {
        TestEngine.start();
        Notifications notifications = new Notifications();
        // Mon 29.04.2024 .. Mon 6.05.2024: 1 May (Wed), 3 May (Fri) and the weekend are free
        long start = new GregorianCalendar(2024, Calendar.APRIL, 29, 12, 0).getTimeInMillis();
        long end = new GregorianCalendar(2024, Calendar.MAY, 6, 7, 0).getTimeInMillis();
        assertEquals(4, notifications.getWorkingDays(start, end));
        assertEquals(4, notifications.getFreeDayCnt(start, end));
        // Swapped bounds give zero free days, not a negative count.
        assertEquals(0, notifications.getFreeDayCnt(end, start));
        // Epiphany is a holiday from 2011 on; Corpus Christi 2024 is Easter (31.03) + 60 days
        Map<String, Calendar> holidays2010 = Notifications.getHoliday(2010);
        // The two sizes differ by one, and that one entry is the Epiphany key checked absent here.
        assertEquals(12, holidays2010.size());
        assertFalse(holidays2010.containsKey("Trzech Kroli"));
        assertEquals(13, Notifications.getHoliday(2011).size());
        // Calendar equality compares the instant and calendar settings, so the holiday must sit at
        // midnight of that day in the default zone.
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 30), Notifications.getHoliday(2024).get("Boze Cialo"));
        // Easter Monday follows Easter Sunday; Christmas Eve is a holiday from 2025 on
        assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 1), Notifications.getHoliday(2024).get("Poniedzialek Wielkanocny"));
        assertFalse(Notifications.getHoliday(2024).containsKey("Wigilia"));
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 24), Notifications.getHoliday(2025).get("Wigilia"));
    }
}

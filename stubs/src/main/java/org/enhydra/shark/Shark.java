// Stand-in for the workflow engine's (Enhydra Shark) entry point: the members the project calls, plus startProcess for the host.
package org.enhydra.shark;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.toolagent.ToolAgentManager;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The engine, configured once with its properties. It keeps its state in its own tables of the
 * database the properties name (created from {@code shark/shark-postgresql.sql} when missing) and
 * its loaded XPDL packages in a repository directory: the property {@code XPDLRepositoryPath},
 * taken relative to {@code RootDirectoryPath} unless absolute (default {@code xpdl-repository}).
 */
public class Shark {

    private static final String DATABASE = "DatabaseManager.DB.sharkdb.";

    private static final String SCHEMA = "/shark/shark-postgresql.sql";

    /** getActivityType() of a manual and of a tool activity, the kinds of activity the stand-in makes active. */
    private static final int NO_IMPLEMENTATION = 1;
    private static final int TOOL = 2;

    private static Shark instance;

    private Properties properties;

    private final XMLInterface xmlInterface;

    private AssignmentManager assignmentManager;

    private ToolAgentManager toolAgentManager;

    private Shark(Properties properties) {
        this.properties = properties;
        this.xmlInterface = new XMLInterface(repositoryDirectory(properties));
    }

    /**
     * Connects the engine to the database its properties name, creates its tables where missing and
     * reads the packages of its repository.
     */
    public static synchronized void configure(Properties properties) {
        Shark shark = new Shark(properties);
        try {
            String driver = properties.getProperty(DATABASE + "JdbcDriver");
            if (driver != null) {
                Class.forName(driver);
            }
            shark.createTables();
            shark.xmlInterface.resolveAndCachePackagesFileNames();
            SharkTransaction transaction = shark.createTransaction();
            try {
                for (Package pkg : shark.xmlInterface.getAllPackages()) {
                    EngineTables.registerDefinitions(transaction, pkg);
                }
                transaction.commit();
            } finally {
                transaction.release();
            }
        } catch (ClassNotFoundException | SQLException | IOException | RootException e) {
            throw new IllegalStateException("The engine cannot be configured: " + e.getMessage(), e);
        }
        instance = shark;
    }

    public static synchronized Shark getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The engine is not configured");
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    public AdminInterface getAdminInterface() {
        return new AdminInterface(xmlInterface);
    }

    XMLInterface xmlInterface() {
        return xmlInterface;
    }

    public SharkTransaction createTransaction() throws TransactionException {
        return newTransaction();
    }

    public UserTransaction createUserTransaction() throws TransactionException {
        return newTransaction();
    }

    /**
     * The stand-in keeps no objects between calls that could go stale: every call reads the
     * tables. There is nothing to empty.
     */
    public void emptyCaches(SharkTransaction transaction) {
    }

    /**
     * The stand-in takes no locks of its own: the rows a transaction wrote stay locked by the
     * database until it commits or rolls back. There is nothing to unlock.
     */
    public void unlockProcesses(SharkTransaction transaction) {
    }

    /**
     * Host side: starts an instance of a process definition of the package's current version, in
     * the given transaction. Its variables start with the given values, the others with their
     * initial values; its start activities (those no transition leads to) become active: a tool
     * activity is run by the tool agent manager and completed, the others are assigned to the users
     * the assignment manager names, or without one to the users mapped to their performer.
     *
     * @return the new process id
     */
    public String startProcess(SharkTransaction transaction, String pkgId, String procDefId, String requesterUsername,
            Map<String, Object> initialVariables) throws BaseException {
        List<String> versions = xmlInterface.getAllPackageVersions(pkgId);
        if (versions.isEmpty()) {
            throw new BaseException("Package " + pkgId + " is not loaded");
        }
        String version = versions.get(versions.size() - 1);
        Package pkg = xmlInterface.getPackageByIdAndVersion(pkgId, version);
        WorkflowProcess definition = pkg.getWorkflowProcess(procDefId);
        if (definition == null) {
            throw new BaseException("Package " + pkgId + " version " + version + " has no process " + procDefId);
        }
        Map<String, XMLCollectionElement> variables = definition.getAllVariables();
        for (String variableId : initialVariables.keySet()) {
            if (!variables.containsKey(variableId)) {
                throw new BaseException("Process " + procDefId + " has no variable " + variableId);
            }
        }
        for (Activity activity : definition.getStartActivities()) {
            if (activity.getActivityType() != NO_IMPLEMENTATION && activity.getActivityType() != TOOL) {
                throw new BaseException("Activity " + activity.getId() + " is of type " + activity.getActivityType()
                        + "; the stand-in makes only manual and tool activities active");
            }
        }
        EngineTables.registerDefinitions(transaction, pkg);
        String definitionName = pkgId + "#" + version + "#" + procDefId;
        String processId = EngineTables.value(transaction, "select nextval('shark_oid_seq')") + "_" + pkgId + "_" + procDefId;
        long now = System.currentTimeMillis();
        EngineTables.update(transaction, "insert into processes (id, processdefinition, pdefname, name,"
                + " resourcerequesterid, created, started, laststatetime, state)"
                + " values (?, (select oid from processdefinitions where name = ?), ?, ?, ?, ?, ?, ?,"
                + " (select oid from processstates where keyvalue = 'open.running'))",
                processId, definitionName, definitionName, definition.getName(), requesterUsername, now, now, now);
        for (Map.Entry<String, XMLCollectionElement> variable : variables.entrySet()) {
            Object value = initialVariables.containsKey(variable.getKey()) ? initialVariables.get(variable.getKey())
                    : SharkUtilities.getInitialValue(variable.getValue(), false);
            EngineTables.putVariable(transaction, EngineTables.Variables.PROCESS, processId, variable.getKey(), value);
        }
        for (Activity activity : definition.getStartActivities()) {
            activate(transaction, pkgId, procDefId, definitionName, processId, activity, requesterUsername);
        }
        return processId;
    }

    /**
     * Creates the activity (not started) and gives it the process variables as its context. A tool
     * activity is then handed to the tool agent manager and completed; the stand-in follows no
     * transitions, so the process stays running with no open activity after it. Any other activity
     * is assigned to the users the assignment manager names, or else to the users mapped to its
     * performer.
     */
    private void activate(SharkTransaction transaction, String pkgId, String procDefId, String definitionName,
            String processId, Activity activity, String requesterUsername) throws BaseException {
        String activityId = EngineTables.value(transaction, "select nextval('shark_oid_seq')") + "_" + processId + "_"
                + activity.getId();
        long now = System.currentTimeMillis();
        EngineTables.update(transaction, "insert into activities (id, activitydefinitionid, processid, pdefname, name,"
                + " activated, laststatetime, state) values (?, ?, ?, ?, ?, ?, ?,"
                + " (select oid from activitystates where keyvalue = 'open.not_running.not_started'))",
                activityId, activity.getId(), processId, definitionName, activity.getName(), now, now);
        EngineTables.copyProcessVariables(transaction, processId, activityId);
        if (activity.getActivityType() == TOOL) {
            toolAgentManager().executeActivity(transaction, processId, activity);
            EngineTables.update(transaction, "update activities set laststatetime = ?,"
                    + " state = (select oid from activitystates where keyvalue = 'closed.completed') where id = ?",
                    System.currentTimeMillis(), activityId);
            return;
        }

        List<String> mappedUsers = new ArrayList<String>();
        for (Object[] mapping : EngineTables.rows(transaction, "select username, isgroupuser from participantmappings"
                + " where packageid = ? and processdefinitionid in (?, '') and participantid = ?",
                pkgId, procDefId, activity.getPerformer())) {
            if (Boolean.TRUE.equals(mapping[1])) {
                Collections.addAll(mappedUsers, EngineTables.usersOfGroup(transaction, (String) mapping[0]));
            } else {
                mappedUsers.add((String) mapping[0]);
            }
        }
        List<?> assigned = null;
        AssignmentManager manager = assignmentManager();
        try {
            if (manager != null) {
                assigned = manager.getAssignments(transaction, properties.getProperty("enginename"), processId,
                        activityId, mappedUsers, new ArrayList<String>(), requesterUsername,
                        new PerformerData(pkgId, activity.getPerformer()), new ArrayList<String>());
            }
        } catch (RootException e) {
            throw new BaseException(e);
        }
        Set<Object> usernames = new LinkedHashSet<Object>(assigned != null ? assigned : mappedUsers);
        for (Object username : usernames) {
            EngineTables.ensureResource(transaction, (String) username);
            EngineTables.update(transaction, "insert into assignmentstable (activityid, resourceid, activityprocessid,"
                    + " activityprocessdefname) values (?, ?, ?, ?)", activityId, username, processId, definitionName);
        }
    }

    /**
     * The assignment manager the property AssignmentManagerClassName names, created and configured
     * once; null when none is named.
     */
    private synchronized AssignmentManager assignmentManager() throws BaseException {
        String className = properties.getProperty("AssignmentManagerClassName");
        if (assignmentManager == null && className != null) {
            try {
                AssignmentManager manager = (AssignmentManager) Class.forName(className, true, classLoader())
                        .getDeclaredConstructor().newInstance();
                // This stub hands the assignment manager a callback with no members. The engine
                // passes its own callback utilities, which give the manager the engine's
                // properties and logging.
                manager.configure(new CallbackUtilities() {
                });
                assignmentManager = manager;
            } catch (ReflectiveOperationException | RootException e) {
                throw new BaseException(e);
            }
        }
        return assignmentManager;
    }

    /**
     * The tool agent manager the property ToolAgentManagerClassName names (a ToolAgentManager
     * subclass), else a ToolAgentManager, created once.
     */
    private synchronized ToolAgentManager toolAgentManager() throws BaseException {
        if (toolAgentManager == null) {
            try {
                // Without the property, this stub instantiates ToolAgentManager itself. In the
                // engine, ToolAgentManager is an interface, and its default is the engine's
                // standard implementation.
                toolAgentManager = (ToolAgentManager) Class.forName(properties.getProperty("ToolAgentManagerClassName",
                        ToolAgentManager.class.getName()), true, classLoader()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new BaseException(e);
            }
        }
        return toolAgentManager;
    }

    /**
     * A transaction on a new connection with autocommit off, of the class the property
     * SharkTransactionClassName names (a JdbcSharkTransaction subclass) or else a JdbcSharkTransaction.
     */
    private JdbcSharkTransaction newTransaction() throws TransactionException {
        Connection connection = null;
        try {
            connection = connect();
            connection.setAutoCommit(false);
            String className = properties.getProperty("SharkTransactionClassName");
            if (className == null) {
                return new JdbcSharkTransaction(connection);
            }
            return (JdbcSharkTransaction) Class.forName(className, true, classLoader()).getConstructor(Connection.class)
                    .newInstance(connection);
        } catch (SQLException | ReflectiveOperationException | ClassCastException e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
            }
            throw new TransactionException(e);
        }
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(properties.getProperty(DATABASE + "Connection.Url"),
                properties.getProperty(DATABASE + "Connection.User"),
                properties.getProperty(DATABASE + "Connection.Password"));
    }

    /** Runs the engine's table script: every statement is idempotent. */
    private void createTables() throws SQLException, IOException {
        String script;
        try (InputStream in = Shark.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IOException("Missing " + SCHEMA);
            }
            script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    private static File repositoryDirectory(Properties properties) {
        File path = new File(properties.getProperty("XPDLRepositoryPath", "xpdl-repository"));
        String root = properties.getProperty("RootDirectoryPath");
        return path.isAbsolute() || root == null ? path.getAbsoluteFile() : new File(root, path.getPath());
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Shark.class.getClassLoader();
    }
}

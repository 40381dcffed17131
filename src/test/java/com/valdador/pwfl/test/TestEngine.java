package com.valdador.pwfl.test;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.locking.LockingToolAgentManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The workflow engine on the test database, configured once as the listener configures it (the
 * engine classes are patched by TestContext): the default engine properties from
 * config-defaults/PlusWorkflow.conf with the test database keys, the tool agent manager the
 * listener's setupSystemProperties adds, an empty package
 * repository of its own in a temporary directory, and the XPDL translations in another. The Spring context is started first.
 */
public final class TestEngine {

    private static boolean started;

    private TestEngine() {
    }

    public static synchronized void start() throws Exception {
        // Shark.configure runs once per JVM; later calls return at once.
        if (started) {
            return;
        }
        // The engine classes are patched in TestContext.start, so it must come before the engine
        // is configured.
        TestContext.start();
        // The engine defaults the listener loads, then the test database keys
        Properties properties = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        String database = "DatabaseManager.DB.sharkdb.";
        properties.setProperty(database + "JdbcDriver", "org.postgresql.Driver");
        properties.setProperty(database + "Connection.Url",
                "jdbc:postgresql://localhost:5432/" + System.getProperty("test.database", "plusworkflow_test"));
        properties.setProperty(database + "Connection.User", "postgres");
        properties.setProperty(database + "Connection.Password", "");
        properties.setProperty("ToolAgentManagerClassName", LockingToolAgentManager.class.getName());
        // A fresh repository each JVM, so no package files of earlier runs are present. Ids must
        // still be unique in the database.
        properties.setProperty("XPDLRepositoryPath", Files.createTempDirectory("xpdl-repository").toString());
        Shark.configure(properties);
        // The folder does not exist yet, as in a freshly deployed webapp
        I18Nxpdl.initialize(Files.createTempDirectory("webapp").resolve("bundles/xpdl").toString());
        started = true;
    }

    /** Loads the XPDL text through XpdlPackageManager, from a temporary file. */
    public static Package loadPackage(String xpdl) throws Exception {
        // The package manager loads from a URI, so the text goes through a file. The file is
        // deleted even when loading fails.
        Path file = Files.createTempFile("package", ".xpdl");
        try {
            Files.write(file, xpdl.getBytes(StandardCharsets.UTF_8));
            return XpdlPackageManager.getInstance().loadPackage(file.toUri().toString());
        } finally {
            Files.delete(file);
        }
    }

    /** Saves the process's role and the user holding it by the position "p" + user name. */
    public static void roleHolder(String pkgId, String procDefId, String roleId, String userName) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            Role role = role(session, pkgId, procDefId, roleId);
            position(session, userName, null, role);
        });
    }

    /** Saves the role of the package's process definition. */
    public static Role role(Session session, String pkgId, String procDefId, String roleId) {
        Role role = new Role();
        role.setRoleId(roleId);
        role.setPackageId(pkgId);
        role.setProcessDefId(procDefId);
        session.save(role);
        return role;
    }

    /** Saves the user and the position "p" + user name under the higher one, holding the roles. */
    public static Position position(Session session, String userName, Position higher, Role... roles) {
        User user = new User();
        user.setUserName(userName);
        session.save(user);
        Position position = new Position();
        // removeRoleHolder finds the position by this symbol.
        position.setSymbol("p" + userName);
        position.setName(userName);
        position.setUser(user);
        position.setHigherPosition(higher);
        position.getRoles().addAll(Arrays.asList(roles));
        session.save(position);
        return position;
    }

    /** Deletes what roleHolder saved: the user's position, the package's roles and the user. */
    public static void removeRoleHolder(String pkgId, String userName) {
        // The position goes first, since it refers to the user and holds the roles.
        TestContext.sql("delete from pm_positions where positionsymbol = ?", "p" + userName);
        TestContext.sql("delete from pm_role where packageid = ?", pkgId);
        TestContext.sql("delete from usertable where userid = ?", userName);
    }
}

package com.talrarex.listener;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.security.DesEncrypter;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.embedded.EmbeddedDatabase;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The built war in embedded Tomcat, deployed and undeployed as an operator does it: before the
 * first start the operator creates the schema and stores the ADMIN_PASSWORD system parameter,
 * encrypted with the key given to the JVM. Then the listener's whole start runs, on the legacy
 * configuration and on a home directory with the embedded database, and its stop at undeploy.
 */
class PlusWorkflowListenerIT {

    /**
     * The exploded war, built before this test runs. war.directory overrides the build's default
     * output folder.
     */
    private static final Path WAR = Paths.get(System.getProperty("war.directory", "target/plusworkflow-1.0-SNAPSHOT"));
    private static final String PASSWORD = "operator's password";
    /**
     * Successful audits of one type. Each start and each stop must write exactly one.
     */
    private static final String AUDITS = "SELECT count(*) FROM pm_audit WHERE type = ? AND success";

    /**
     * The webapp's parent loader as in a Tomcat installation: the container's classes only, not
     * the test JVM's classpath, which holds the war's libraries a second time.
     */
    private static final ClassLoader CONTAINER = new ClassLoader(ClassLoader.getSystemClassLoader().getParent()) {
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Container classes come from the test's loader, so Tomcat and the webapp share one
            // copy of them. Other classes beyond the JDK's are not found here, and the webapp
            // loads them from its own libraries.
            if (isContainer(name)) {
                return PlusWorkflowListenerIT.class.getClassLoader().loadClass(name);
            }
            return super.findClass(name);
        }

        @Override
        protected URL findResource(String name) {
            return isContainer(name) ? PlusWorkflowListenerIT.class.getClassLoader().getResource(name) : null;
        }

        private boolean isContainer(String name) {
            // "[./]" matches both the class names and the resource paths of the same packages.
            return name.matches("(javax.(annotation|el|servlet|websocket)|org.apache.(catalina|coyote|juli|naming|tomcat))[./].*");
        }
    };

    @TempDir
    Path dir;

    @BeforeAll
    static void operatorKey() {
        // A fresh key per run, set once before prepare encrypts and before any listener start
        // decrypts. Both tests use it.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        System.setProperty(DesEncrypter.KEY_PROPERTY, Base64.getEncoder().encodeToString(key));
    }

    /** The war's own context and Shark.conf, as an administrator overrides them for another database. */
    @Test
    void legacyConfiguration() throws Exception {
        String database = System.getProperty("test.database", "plusworkflow_test") + "_it_legacy";
        String url = "jdbc:postgresql://localhost:5432/" + database;
        // FORCE ends sessions left by an aborted run, which would otherwise make the drop fail.
        server("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        server("CREATE DATABASE " + database);
        try {
            try (Connection connection = DriverManager.getConnection(url, "postgres", null)) {
                prepare(connection);
            }
            // The replaced text must match the war's URL literally, or the copies keep pointing at
            // the default database.
            Path sharkConf = write("Shark.conf", war("WEB-INF/Shark.conf").replace("localhost:5432/plusworkflow", "localhost:5432/" + database));
            // override="false" keeps web.xml's own Shark_Conf from replacing this path.
            Path contextXml = write("context.xml", war("META-INF/context.xml").replace("localhost:5432/plusworkflow", "localhost:5432/" + database)
                    .replace("</Context>", "<Parameter name=\"Shark_Conf\" value=\"" + sharkConf + "\" override=\"false\"/></Context>"));
            Tomcat tomcat = deploy(contextXml);
            Context context = (Context) tomcat.getHost().findChild("/plusworkflow");
            try (Connection connection = webappDataSource(context, "DataSourceFactory").getConnection()) {
                assertStarted(context, connection);
            }
            // Taken before the stop, because the threads of this loader are checked after it.
            ClassLoader webapp = context.getLoader().getClassLoader();
            tomcat.stop();
            tomcat.destroy();
            assertStopped(webapp);
            // The webapp's pool is closed now, so the stopped audit is read over a direct
            // connection.
            try (Connection connection = DriverManager.getConnection(url, "postgres", null)) {
                assertEquals(1, count(connection, AUDITS, "AUDIT_SYSTEM_STOPPED"));
            }
            // the container's pool is closed with the context
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", null)) {
                // This session is on the postgres database, so it is not counted.
                assertEquals(0, count(connection, "SELECT count(*) FROM pg_stat_activity WHERE datname = ?", database));
            }
        }
        finally {
            server("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
    }

    /**
     * A home directory given by the context parameter, with config/database.properties enabling
     * the embedded database, whose data folder the operator prepared there; web.xml's Shark_Conf
     * and resource reference are removed as README says, by the context laying an edited web.xml
     * over the war's.
     */
    @Test
    void homeDirectoryWithTheEmbeddedDatabase() throws Exception {
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("config"));
        Files.write(home.resolve("config/database.properties"), "database.embedded.enabled=true\n".getBytes(UTF_8));
        // The operator's own start of the database. It is stopped again before the deploy, so the
        // webapp's start opens the same data folder.
        EmbeddedDatabase operator = new EmbeddedDatabase(new HomeDirectory(home, true));
        try (Connection connection = connect(operator.start())) {
            prepare(connection);
        }
        finally {
            operator.stop();
        }
        // (?s) lets the patterns span lines, and the lazy .*? removes each block on its own rather
        // than everything between the first and last tag.
        Path webXml = write("web.xml", war("WEB-INF/web.xml")
                .replaceAll("(?s)<context-param>\\s*<param-name>Shark_Conf</param-name>.*?</context-param>", "")
                .replaceAll("(?s)<resource-ref>.*?</resource-ref>", ""));
        Tomcat tomcat;
        try {
            // The PreResources set lays only the edited web.xml over the war; the rest of the war
            // is used as built.
            tomcat = deploy(write("context.xml", "<Context><Parameter name=\"plusworkflow.home\" value=\"" + home + "\" override=\"false\"/>"
                    + "<Resources><PreResources className=\"org.apache.catalina.webresources.FileResourceSet\" base=\"" + webXml
                    + "\" webAppMount=\"/WEB-INF/web.xml\"/></Resources></Context>"));
        }
        finally {
            // the start exports the home directory to the JVM; another deployment here is a new start
            System.clearProperty(HomeDirectory.SYSTEM_PROPERTY);
        }
        Context context = (Context) tomcat.getHost().findChild("/plusworkflow");
        List<Object> pools = new ArrayList<>();
        // Looked up while the webapp runs, so after the undeploy each can be checked for being
        // closed.
        for (String factory : new String[] { "DataSourceFactory", "PluginDataSourceFactory", "XpdlDataSourceFactory" }) {
            pools.add(webappDataSource(context, factory));
        }
        try (Connection connection = ((DataSource) pools.get(0)).getConnection()) {
            assertStarted(context, connection);
        }
        ClassLoader webapp = context.getLoader().getClassLoader();
        tomcat.stop();
        tomcat.destroy();
        assertStopped(webapp);
        for (Object pool : pools) {
            // Called reflectively, because the pool's class comes from the webapp's loader and is
            // unknown to the test.
            assertEquals(true, pool.getClass().getMethod("isClosed").invoke(pool), pool.toString());
        }
        // Started again after the webapp stopped it, to read the audit written at undeploy.
        try (Connection connection = connect(operator.start())) {
            assertEquals(1, count(connection, AUDITS, "AUDIT_SYSTEM_STOPPED"));
        }
        finally {
            operator.stop();
        }
    }

    /** The operator's part: the schema, then ADMIN_PASSWORD encrypted with the operator's key. */
    private static void prepare(Connection connection) throws Exception {
        ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/plusworkflow-postgresql.sql"));
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO pm_system_parameter (parameter_key, parameter_value) VALUES (?, ?)")) {
            insert.setString(1, DefinedSystemParameter.ADMIN_PASSWORD.getKey());
            // Encrypted with the key operatorKey set, which is the one the webapp must decrypt
            // with.
            insert.setString(2, new DesEncrypter().encrypt(PASSWORD));
            insert.executeUpdate();
        }
    }

    private Tomcat deploy(Path contextXml) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createDirectories(dir.resolve("tomcat")).toString());
        // Port 0 takes any free port. getConnector() creates the connector, which Tomcat does not
        // start without.
        tomcat.setPort(0);
        tomcat.getConnector();
        // Only the war's own web.xml (or its overlay) configures the webapp, without Tomcat's
        // default servlets.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // JNDI is needed for the resources a context file declares.
        tomcat.enableNaming();
        Context context = tomcat.addWebapp("/plusworkflow", WAR.toAbsolutePath().toString());
        context.setConfigFile(contextXml.toUri().toURL());
        context.setParentClassLoader(CONTAINER);
        tomcat.start();
        // A listener failing at start leaves the context unavailable without making start() throw.
        assertTrue(context.getState().isAvailable(), "the webapp did not start");
        return tomcat;
    }

    /**
     * Schema and engine tables, the started audit, the engine holding the stored password, the
     * Spring context, and the timers with the scheduled tasks of a MASTER node.
     */
    private static void assertStarted(Context context, Connection connection) throws Exception {
        assertEquals(2, count(connection, "SELECT count(*) FROM information_schema.tables WHERE table_name IN (?, ?)",
                "pm_system_parameter", "processes"));
        assertEquals(1, count(connection, AUDITS, "AUDIT_SYSTEM_STARTED"));
        Class<?> shark = context.getLoader().getClassLoader().loadClass("org.enhydra.shark.Shark");
        // Reached by reflection: the test's classpath holds another copy of the engine class,
        // whose instance was never started.
        Properties engine = (Properties) shark.getMethod("getProperties").invoke(shark.getMethod("getInstance").invoke(null));
        assertEquals(PASSWORD, engine.getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"));
        assertEquals(PASSWORD, engine.getProperty("SchedulerToolAgent.sharkPassword"));
        assertNotNull(context.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
        List<String> threads = webappThreads(context.getLoader().getClassLoader());
        // Only a lower bound on the Timer- threads is checked; the message lists every thread
        // seen.
        assertTrue(threads.contains("ScheduledTasks") && threads.stream().filter(name -> name.startsWith("Timer-")).count() >= 5, threads.toString());
    }

    /** The threads the webapp started (they inherit its class loader) end with the undeploy. */
    private static void assertStopped(ClassLoader webapp) throws Exception {
        // Threads end after the stop returns. This waits up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !webappThreads(webapp).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(new ArrayList<>(), webappThreads(webapp));
    }

    /**
     * Not counting the plugin container's resolver pool and the JDK's process reaper (it waited for
     * the embedded database's processes), whose idle threads end some time after their last use.
     */
    private static List<String> webappThreads(ClassLoader webapp) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getContextClassLoader() == webapp && thread.isAlive())
                .map(Thread::getName)
                .filter(name -> !name.startsWith("FelixResolver-") && !name.equals("process reaper"))
                .collect(Collectors.toList());
    }

    /** A data source the webapp bound to its factory (com.valdador.pwfl.database). */
    @SuppressWarnings("unchecked")
    private static DataSource webappDataSource(Context context, String factory) throws Exception {
        Class<?> type = context.getLoader().getClassLoader().loadClass("com.valdador.pwfl.database." + factory);
        // get() throws NoSuchElementException when the factory holds no data source.
        return ((Optional<DataSource>) type.getMethod("findDataSource").invoke(null)).get();
    }

    private static Connection connect(DatabaseConfig.Connection connection) throws Exception {
        return DriverManager.getConnection(connection.getConnectionUrl(), connection.getUsername(), null);
    }

    private static long count(Connection connection, String sql, String... parameters) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                query.setString(i + 1, parameters[i]);
            }
            try (ResultSet result = query.executeQuery()) {
                result.next();
                return result.getLong(1);
            }
        }
    }

    /**
     * Runs on the maintenance database, since PostgreSQL cannot drop a database a session is
     * connected to.
     */
    private static void server(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", null)) {
            connection.createStatement().execute(sql);
        }
    }

    private static String war(String path) throws Exception {
        return new String(Files.readAllBytes(WAR.resolve(path)), UTF_8);
    }

    private Path write(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(UTF_8));
    }
}

package com.valdador.pwfl.test;

import com.talrarex.util.XpdlPackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * The workflow engine on the test database, configured once as the listener configures it (the
 * engine classes are patched by TestContext), with an empty package
 * repository of its own in a temporary directory. The Spring context is started first.
 */
public final class TestEngine {

    private static boolean started;

    private TestEngine() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        TestContext.start();
        Properties properties = new Properties();
        String database = "DatabaseManager.DB.sharkdb.";
        properties.setProperty(database + "JdbcDriver", "org.postgresql.Driver");
        properties.setProperty(database + "Connection.Url",
                "jdbc:postgresql://localhost:5432/" + System.getProperty("test.database", "plusworkflow_test"));
        properties.setProperty(database + "Connection.User", "postgres");
        properties.setProperty(database + "Connection.Password", "");
        properties.setProperty("XPDLRepositoryPath", Files.createTempDirectory("xpdl-repository").toString());
        properties.setProperty("SchedulerToolAgent.sharkUsername", "admin");
        Shark.configure(properties);
        started = true;
    }

    /** Loads the XPDL text through XpdlPackageManager, from a temporary file. */
    public static Package loadPackage(String xpdl) throws Exception {
        Path file = Files.createTempFile("package", ".xpdl");
        try {
            Files.write(file, xpdl.getBytes(StandardCharsets.UTF_8));
            return XpdlPackageManager.getInstance().loadPackage(file.toUri().toString());
        } finally {
            Files.delete(file);
        }
    }
}

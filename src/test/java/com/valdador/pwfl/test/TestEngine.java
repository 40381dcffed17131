package com.valdador.pwfl.test;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.activity.locking.LockingToolAgentManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The workflow engine on the test database, configured once as the listener configures it (the
 * engine classes are patched by TestContext): the default engine properties from
 * config-defaults/PlusWorkflow.conf with the test database keys, the tool agent manager the
 * listener's setupSystemProperties adds, and an empty package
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
        // The engine defaults the listener loads, then the test database keys
        Properties properties = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        String database = "DatabaseManager.DB.sharkdb.";
        properties.setProperty(database + "JdbcDriver", "org.postgresql.Driver");
        properties.setProperty(database + "Connection.Url",
                "jdbc:postgresql://localhost:5432/" + System.getProperty("test.database", "plusworkflow_test"));
        properties.setProperty(database + "Connection.User", "postgres");
        properties.setProperty(database + "Connection.Password", "");
        properties.setProperty("ToolAgentManagerClassName", LockingToolAgentManager.class.getName());
        properties.setProperty("XPDLRepositoryPath", Files.createTempDirectory("xpdl-repository").toString());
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

/*
 * Builds an OSGi bundle jar from test classes into a temporary home directory's plugins folder. It
 * then starts the plugin container on that home directory and tests two things. The first is that
 * a workflow tool activity reaches the plugin's class through SharkTaskDispatcher. The second is
 * that the plugin's substitution hook takes part in hook calls. The container is started once
 * before all tests and stopped afterwards, and the home property and the temporary directory are
 * restored or removed at the end.
 */
package com.valdador.pwfl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.framework.core.OsgiPluginFramework;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ToolAgentManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

/**
 * Plugins started from a bundle that the test builds into a home directory's plugin folder.
 */
class SharkTaskDispatcherTest {

    /**
     * This id is both the bundle's symbolic name and the plugin id that the workflow passes to the
     * dispatcher.
     */
    private static final String PLUGIN_ID = "test.pluginsample";
    /**
     * These class files are copied from the test classpath under pluginsample/ into the bundle.
     */
    private static final String[] PLUGIN_CLASSES = { "JoiningTool", "VetoingSubstitutionHook" };

    /**
     * The static fields carry the home directory, the previous property and the framework from the
     * setup to the teardown.
     */
    private static Path home;
    private static String previousHome;
    private static OsgiPluginFramework framework;

    @BeforeAll
    static void startPlugins() throws Exception {
        TestContext.start();
        home = Files.createTempDirectory("plugin-home");
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // A manifest without Manifest-Version is written without its attributes, so this must be
        // set for the bundle headers to appear.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Bundle-ManifestVersion 2 marks the jar as an OSGi R4 bundle, which is needed for
        // Bundle-SymbolicName to be honoured.
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", PLUGIN_ID);
        attributes.putValue("Bundle-Version", "1.0.0");
        attributes.putValue("Import-Package", "org.osgi.framework");
        Files.createDirectories(home.resolve("plugins"));
        try (OutputStream out = Files.newOutputStream(home.resolve("plugins/pluginsample.jar"));
                JarOutputStream jar = new JarOutputStream(out, manifest)) {
            for (String name : PLUGIN_CLASSES) {
                jar.putNextEntry(new JarEntry("pluginsample/" + name + ".class"));
                try (InputStream in = SharkTaskDispatcherTest.class.getResourceAsStream("/pluginsample/" + name + ".class")) {
                    StreamUtils.copy(in, jar);
                }
            }
        }
        previousHome = System.getProperty(HomeDirectory.SYSTEM_PROPERTY);
        // The home property must name the temporary directory before the container starts, so that
        // the container finds the plugins folder there.
        System.setProperty(HomeDirectory.SYSTEM_PROPERTY, home.toString());
        framework = SpringContext.getBean(OsgiPluginFramework.class);
        framework.startOsgiContainer();
    }

    @AfterAll
    static void stopPlugins() throws Exception {
        // The container is stopped before the home property is restored and the files are deleted.
        framework.stopOsgiContainer();
        if (previousHome == null) {
            System.clearProperty(HomeDirectory.SYSTEM_PROPERTY);
        } else {
            System.setProperty(HomeDirectory.SYSTEM_PROPERTY, previousHome);
        }
        FileSystemUtils.deleteRecursively(home.toFile());
    }

    @Test
    void aToolActivityCallsTheNamedClassOfThePlugin() throws Exception {
        TestEngine.start();
        // The base-36 nanoTime suffix gives each run its own XPDL package id.
        String pkg = "dispatch_" + Long.toString(System.nanoTime(), 36);
        StringBuilder formal = new StringBuilder(), fields = new StringBuilder(), actual = new StringBuilder();
        // The five parameters are passed in this order, and only result is an output.
        for (String name : new String[] {"className", "pluginId", "left", "right", "result"}) {
            formal.append("<FormalParameter Id=\"" + name + "\" Mode=\"" + (name.equals("result") ? "OUT" : "IN") + "\"/>");
            fields.append("<DataField Id=\"" + name + "\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>");
            actual.append("<ActualParameter>" + name + "</ActualParameter>");
        }
        // The single application uses the Java class tool agent with AppName set to
        // SharkTaskDispatcher, so the join activity calls its execute method with the five process
        // variables.
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkg + "\"><Applications>"
                + "<Application Id=\"dispatch\"><FormalParameters>" + formal + "</FormalParameters><ExtendedAttributes>"
                + "<ExtendedAttribute Name=\"ToolAgentClassName\" Value=\"" + ToolAgentManager.JAVA_CLASS_TOOL_AGENT + "\"/>"
                + "<ExtendedAttribute Name=\"AppName\" Value=\"" + SharkTaskDispatcher.class.getName() + "\"/>"
                + "</ExtendedAttributes></Application></Applications><WorkflowProcesses><WorkflowProcess Id=\"run\">"
                + "<DataFields>" + fields + "</DataFields><Activities><Activity Id=\"join\"><Implementation>"
                + "<Tool Id=\"dispatch\"><ActualParameters>" + actual + "</ActualParameters></Tool></Implementation>"
                + "</Activity></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        Map<String, Object> values = new HashMap<>();
        values.put("className", "pluginsample.JoiningTool");
        values.put("pluginId", PLUGIN_ID);
        values.put("left", "left");
        values.put("right", "right");
        // The process is started inside a Shark transaction, and its tool activity runs as part of
        // the start.
        String processId = new SharkTransactionTemplate().execute((transaction, status) -> Shark.getInstance()
                .startProcess(transaction, pkg, "run", "tester", values));
        // JoiningTool writes "left+right in " followed by the plugin id into the result variable,
        // so the text shows which plugin class ran.
        assertEquals("left+right in " + PLUGIN_ID,
                SharkUtils.getExecutionAdministration().getProcess(processId).process_context().get("result"));

        // Called directly with an unknown plugin id, the dispatcher throws ServiceException.
        assertThrows(ServiceException.class, () -> SharkTaskDispatcher.execute(
                parameter("pluginsample.JoiningTool"), parameter("no.such.plugin"), parameter("left")));
    }

    @Test
    void aHookOfAPluginVetoesForItsUserOnly() {
        // invoke returns a SubstitutionHook that stands for the registered hooks, including the
        // one started from the plugin.
        SubstitutionHook hooks = SpringContext.getBean(HookRegistry.class).invoke(SubstitutionHook.class);
        assertFalse(hooks.shouldAssign("kept", "proc1"));
        // The veto covers only the user "kept", so another user on the same process is still
        // assigned.
        assertTrue(hooks.shouldAssign("other", "proc1"));
    }

    /**
     * Wraps a value as a tool agent parameter with only the_value set, which is how direct calls
     * to the dispatcher receive their arguments.
     */
    private static AppParameter parameter(Object value) {
        AppParameter parameter = new AppParameter();
        parameter.the_value = value;
        return parameter;
    }
}

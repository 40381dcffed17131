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
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

/**
 * Plugins started from a bundle that the test builds into a home directory's plugin folder.
 */
class SharkTaskDispatcherTest {

    private static final String PLUGIN_ID = "test.pluginsample";
    private static final String[] PLUGIN_CLASSES = { "JoiningTool", "VetoingSubstitutionHook" };

    private static Path home;
    private static String previousHome;
    private static OsgiPluginFramework framework;

    @BeforeAll
    static void startPlugins() throws Exception {
        TestContext.start();
        home = Files.createTempDirectory("plugin-home");
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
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
        System.setProperty(HomeDirectory.SYSTEM_PROPERTY, home.toString());
        framework = SpringContext.getBean(OsgiPluginFramework.class);
        framework.startOsgiContainer();
    }

    @AfterAll
    static void stopPlugins() throws Exception {
        framework.stopOsgiContainer();
        if (previousHome == null) {
            System.clearProperty(HomeDirectory.SYSTEM_PROPERTY);
        } else {
            System.setProperty(HomeDirectory.SYSTEM_PROPERTY, previousHome);
        }
        FileSystemUtils.deleteRecursively(home.toFile());
    }

    @Test
    void callsTheNamedClassOfThePluginWithTheNonNullParameters() {
        AppParameter result = parameter(null);
        SharkTaskDispatcher.execute(parameter("pluginsample.JoiningTool"), parameter(PLUGIN_ID),
                parameter("left"), null, parameter("right"), result);
        assertEquals("left+right in " + PLUGIN_ID, result.the_value);

        assertThrows(ServiceException.class, () -> SharkTaskDispatcher.execute(
                parameter("pluginsample.JoiningTool"), parameter("no.such.plugin"), parameter("left")));
    }

    @Test
    void aHookOfAPluginVetoesForItsUserOnly() {
        SubstitutionHook hooks = SpringContext.getBean(HookRegistry.class).invoke(SubstitutionHook.class);
        assertFalse(hooks.shouldAssign("kept", "proc1"));
        assertTrue(hooks.shouldAssign("other", "proc1"));
    }

    private static AppParameter parameter(Object value) {
        AppParameter parameter = new AppParameter();
        parameter.the_value = value;
        return parameter;
    }
}

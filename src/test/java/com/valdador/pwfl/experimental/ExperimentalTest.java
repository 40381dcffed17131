/*
 * Checks that an experimental feature is on only when the home directory's
 * config/experimental.properties switches it on. The test points the home directory property at a
 * temporary directory and re-reads the configuration after each change. It then restores the
 * property and re-initializes once more. This matters because the Experimental bean is shared
 * across tests and reads whatever configuration was loaded last.
 */
package com.valdador.pwfl.experimental;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.util.SpringContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ExperimentalTest {

    @Test
    void featureIsOffUnlessTheHomeDirectoryConfigSwitchesItOn() throws Exception {
        TestContext.start();
        Experimental experimental = SpringContext.getBean(Experimental.class);
        // The previous home is kept so that it can be restored exactly, including when it was
        // unset.
        String previousHome = System.getProperty(HomeDirectory.SYSTEM_PROPERTY);
        Path home = Files.createTempDirectory("home");
        try {
            System.setProperty(HomeDirectory.SYSTEM_PROPERTY, home.toString());
            ExperimentalConfiguration.initialize();
            // Without a config file, every feature is off.
            assertFalse(experimental.hasFeature(ExperimentalFeature.ELASTIC));

            Files.createDirectories(home.resolve("config"));
            Files.write(home.resolve("config/experimental.properties"),
                    "ELASTIC = true\nDUMP_THREAD_STATE=yes\n".getBytes(StandardCharsets.ISO_8859_1));
            ExperimentalConfiguration.initialize();
            assertTrue(experimental.hasFeature(ExperimentalFeature.ELASTIC));
            // Only a value of true switches a feature on, so "yes" leaves DUMP_THREAD_STATE off.
            assertFalse(experimental.hasFeature(ExperimentalFeature.DUMP_THREAD_STATE));
            assertFalse(experimental.hasFeature(ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS));
        } finally {
            if (previousHome == null) {
                System.clearProperty(HomeDirectory.SYSTEM_PROPERTY);
            } else {
                System.setProperty(HomeDirectory.SYSTEM_PROPERTY, previousHome);
            }
            // Re-initializing after the restore makes the bean drop the temporary configuration
            // for later tests.
            ExperimentalConfiguration.initialize();
        }
        assertFalse(experimental.hasFeature(ExperimentalFeature.ELASTIC));
    }
}

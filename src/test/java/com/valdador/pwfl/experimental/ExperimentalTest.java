/*
 * Tests the Experimental bean's feature flags in two ways. The first lets a Spring scan of the
 * experimental package build the bean, which reads config/experimental.properties under the folder
 * named by the plusworkflow.home system property. The second builds the flags from a Properties
 * object directly. Together they check that a file's values win, that only the text true turns a
 * flag on, and that a name outside ExperimentalFeature is refused when set.
 */
package com.valdador.pwfl.experimental;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.experimental.exception.FeatureNotFoundException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ExperimentalTest {

    /**
     * JUnit gives each test a new empty folder, which serves here as the program's home.
     */
    @TempDir
    Path home;

    @Test
    void theStartReadsTheFlagsFileBeforeTheBeanIsMade() throws Exception {
        Files.createDirectories(home.resolve("config"));
        // The file turns NEW_CALENDAR off and ELASTIC on, and it does not name MAINTENANCE_MODE.
        Files.writeString(home.resolve("config/experimental.properties"), "newCalendar=false\nelasticProcessSearch=true\n");
        String previous = System.getProperty("plusworkflow.home");
        // The property must be set before refresh, because the bean is made during refresh and is
        // expected to read this folder.
        System.setProperty("plusworkflow.home", home.toString());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.scan("com.valdador.pwfl.experimental");
            context.refresh();
            Experimental experimental = context.getBean(Experimental.class);
            assertFalse(experimental.hasFeature(ExperimentalFeature.NEW_CALENDAR));
            assertTrue(experimental.hasFeature(ExperimentalFeature.ELASTIC));
            // MAINTENANCE_MODE is missing from the file yet expected on, so a feature the file
            // leaves out keeps a default that is true for this one.
            assertTrue(experimental.hasFeature(ExperimentalFeature.MAINTENANCE_MODE));
        } finally {
            // Restores the earlier value, or clears it if there was none, so later tests in the
            // same JVM see the home they had.
            if (previous == null) System.clearProperty("plusworkflow.home"); else System.setProperty("plusworkflow.home", previous);
        }
    }

    @Test
    void onlyTrueTextIsTrueAndUnknownFeaturesCannotBeSet() {
        Properties properties = new Properties();
        properties.setProperty("sharkSimulation", "yes");
        Experimental experimental = new Experimental(properties);
        // The value "yes" is not "true", so SHARK_SIMULATION reads as off.
        assertFalse(experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION));
        assertFalse(experimental.hasFeature("unknownFeature"));
        experimental.setFeatureValue("newWorkflowEditor", true);
        assertTrue(experimental.hasFeature(ExperimentalFeature.NEW_WORKFLOW_EDITOR));
        // hasFeature gives false for an unknown name, but setFeatureValue throws
        // FeatureNotFoundException for one.
        assertThrows(FeatureNotFoundException.class, () -> experimental.setFeatureValue("unknownFeature", true));
    }
}

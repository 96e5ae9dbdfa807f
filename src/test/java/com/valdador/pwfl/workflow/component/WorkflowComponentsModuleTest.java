/*
 * Checks the two ways scheduled-task components reach the WorkflowComponentRegistry: a plug-in
 * folder under the home directory, which is picked up as the root context starts, and a plug-in
 * module enabled by hand. enable builds a plug-in from an inline descriptor with a single
 * workflow-components module, gives it its own context holding Nightly, and enables the module.
 * The home property must be set before the root context starts and cleared afterwards. A second
 * plug-in with the same component id must fail and leave the first registration intact, and
 * disabling the module must remove it.
 */
package com.valdador.pwfl.workflow.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.StartTestContext;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A plug-in's workflow-components module registers the plug-in's annotated components while it is
 * enabled, and refuses a plug-in whose component another plug-in already registered.
 */
class WorkflowComponentsModuleTest {

    /**
     * A minimal scheduled task; the registry lookups in the test use its id "h3-nightly".
     */
    @ScheduledTask
    @ScheduledTaskScript("pwfl.properties")
    public static class Nightly {

        @Define
        public void definition(ScheduledTaskDefinitionBuilder builder) {
            // Sets the id and the name to the same string; the lookups use the id.
            builder.id("h3-nightly").name("h3-nightly");
        }

        /**
         * Returns a fixed result; the test checks only registration and never calls execute.
         */
        public ScheduledTaskResult execute() {
            return new ScheduledTaskResult("done", true);
        }
    }

    /** A plug-in's own class: its folder holds it, under config/plugins of the home directory. */
    @ScheduledTask
    public static class PluginTask {

        /**
         * The lookup right after the root context starts uses this id, "h40-plugin-task".
         */
        @Define
        public void definition(ScheduledTaskDefinitionBuilder builder) {
            builder.id("h40-plugin-task").name("h40-plugin-task");
        }

        public ScheduledTaskResult execute() {
            return new ScheduledTaskResult("done", true);
        }
    }

    /**
     * Builds and enables one plug-in under the given key, and returns the module so the caller can
     * disable it later. It throws whatever init or enable throws, including
     * InvalidComponentException when the id is a duplicate.
     */
    private static WorkflowComponentsModule enable(XmlWebApplicationContext root, String key) throws IOException {
        // The test's own class loader serves as the plug-in's loader, so Nightly resolves to the
        // same Class object that the assertions compare against.
        ClassLoader classLoader = WorkflowComponentsModuleTest.class.getClassLoader();
        PluginDescriptor descriptor = PluginDescriptor.read(new ByteArrayInputStream(
                ("<plugin key=\"" + key + "\" name=\"" + key + "\"><workflow-components/></plugin>").getBytes(StandardCharsets.UTF_8)));
        Plugin plugin = new Plugin(descriptor, classLoader, new PluginContext(root, classLoader));
        // Nightly is registered before refresh starts the plug-in context.
        plugin.getContext().registerBean(Nightly.class);
        plugin.getContext().refresh();
        // createBean autowires the module from the root context, so it works with the same
        // registry the test reads.
        WorkflowComponentsModule module = root.getAutowireCapableBeanFactory().createBean(WorkflowComponentsModule.class);
        // The descriptor declares one module, so index 0 is the workflow-components module.
        module.init(plugin, descriptor.getModuleDefinitions().get(0));
        module.enable();
        return module;
    }

    @Test
    void registersThePluginsComponentsWhileEnabledAndRefusesDuplicates() throws Exception {
        Path home = Files.createTempDirectory("home");
        Path classes = Files.createDirectories(home.resolve("config/plugins/h40/com/valdador/pwfl/workflow/component"));
        Files.writeString(home.resolve("config/plugins/h40/plugin.xml"), "<plugin key=\"h40\" name=\"h40\"><workflow-components/></plugin>");
        // Copies the compiled nested class under its package path and binary name (with $), so a
        // class loader rooted at the plug-in folder can find it.
        Files.copy(Path.of(PluginTask.class.getResource("WorkflowComponentsModuleTest$PluginTask.class").toURI()), classes.resolve("WorkflowComponentsModuleTest$PluginTask.class"));
        // Must be set before the root context starts. The finally block clears it so other tests
        // in the same JVM don't see it.
        System.setProperty("plusworkflow.home", home.toString());
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try {
            WorkflowComponentRegistry registry = root.getBean(WorkflowComponentRegistry.class);
            assertEquals(PluginTask.class, registry.getScheduledTaskClass("h40-plugin-task"));
            WorkflowComponentsModule module = enable(root, "h3-first");
            assertEquals(Nightly.class, registry.getScheduledTaskClass("h3-nightly"));

            // A second plug-in that defines the same "h3-nightly" id is refused.
            assertThrows(InvalidComponentException.class, () -> enable(root, "h3-second"));
            // The refusal leaves the first plug-in's registration unchanged.
            assertEquals(Nightly.class, registry.getScheduledTaskClass("h3-nightly"));

            module.disable();
            // After disable, the lookup gives null instead of a stale class.
            assertNull(registry.getScheduledTaskClass("h3-nightly"));
        } finally {
            System.clearProperty("plusworkflow.home");
            root.close();
        }
    }
}

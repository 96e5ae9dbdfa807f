/*
 * Starts a Spring context with PluginsConfiguration and the PluginManager over a temporary home
 * directory. plugin.xml descriptors are written there under config/plugins, one folder per plugin.
 * In the first case a descriptor declares an authenticator, and AuthenticatorRegistryImpl with
 * AuthenticatorModule must return an instance of the nested class for its key; the Host bean is
 * checked to offer exactly one requirement at version 1.0. In the second case ModulesRegistrar
 * handles logger entries: only the plugin whose requirement the host meets gets its logger level
 * set, and that level is gone once the context closes.
 */
package com.valdador.pwfl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.plugin.framework.Host;
import com.valdador.plugin.framework.PluginManager;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.home.HomeDirectoryResult;
import com.valdador.pwfl.config.home.HomeDirectoryStrategy;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.plugin.modules.ModulesRegistrar;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorModule;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.AuthenticatorRegistryImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program as the plug-ins' host: at start the plug-in manager loads the plug-ins bundled under
 * the home directory's config/plugins, and the host offers "plusworkflow" at the system's version.
 */
class PluginsConfigurationTest {

    /**
     * JUnit gives each test its own empty directory, so descriptors written by one test are not
     * seen by the other.
     */
    @TempDir
    Path home;

    /**
     * Static so it can be created from its class name without an outer test instance; the registry
     * lookup is checked only for its type.
     */
    public static class BundledAuthenticator implements Authenticator {
    }

    @Test
    void thePluginsBundledUnderTheHomeDirectoryAreLoadedAtStart() throws Exception {
        Path plugin = Files.createDirectories(home.resolve("config/plugins/bundled"));
        Files.writeString(plugin.resolve("plugin.xml"), "<plugin key=\"bundled\"><authenticator key=\"bundled\" class=\""
                + BundledAuthenticator.class.getName() + "\"/></plugin>");

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // HomeDirectory is registered as a bean built from the temporary folder, so the plugin
            // lookup starts there.
            context.registerBean(HomeDirectory.class, () -> new HomeDirectoryResult(HomeDirectoryStrategy.ENVIRONMENT, home).getHomeDirectory());
            context.registerBean(Experimental.class, () -> new Experimental(new Properties()));
            context.register(PluginsConfiguration.class, PluginManager.class, AuthenticatorRegistryImpl.class, AuthenticatorModule.class);
            // Plugins are loaded during refresh, so the assertions below only read the outcome.
            context.refresh();

            assertInstanceOf(BundledAuthenticator.class, context.getBean(AuthenticatorRegistry.class).getAuthenticator("bundled"));
            assertEquals(Set.of(Reference.of("plusworkflow", Version.parse("1.0"))), context.getBean(Host.class).fulfilledRequirements());
        }
    }

    /** The module types of ModulesRegistrar: a plugin that requires a later system does not start, and a started one's logger level holds while it runs. */
    @Test
    void aPluginStartsOnlyWhereTheHostOffersWhatItRequires() throws Exception {
        // The "old" plugin requires version 99 of the host resource, above the 1.0 offered, so it
        // must not start and its logger stays unset.
        Files.writeString(Files.createDirectories(home.resolve("config/plugins/old")).resolve("plugin.xml"),
                "<plugin key=\"old\"><require resource=\"plusworkflow\" version=\"99\"/><logger name=\"plugin.old\" level=\"DEBUG\"/></plugin>");
        Files.writeString(Files.createDirectories(home.resolve("config/plugins/fine")).resolve("plugin.xml"),
                "<plugin key=\"fine\"><require resource=\"plusworkflow\" version=\"1.0\"/><logger name=\"plugin.fine\" level=\"DEBUG\"/></plugin>");

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(HomeDirectory.class, () -> new HomeDirectoryResult(HomeDirectoryStrategy.ENVIRONMENT, home).getHomeDirectory());
            context.registerBean(Experimental.class, () -> new Experimental(new Properties()));
            context.register(PluginsConfiguration.class, PluginManager.class, ModulesRegistrar.class);
            context.refresh();

            assertEquals(Level.DEBUG, Logger.getLogger("plugin.fine").getLevel());
            // A null level means no level was ever set on that logger.
            assertNull(Logger.getLogger("plugin.old").getLevel());
        }
        // Read after the context has closed: stopping the plugin removes the level that starting
        // it set.
        assertNull(Logger.getLogger("plugin.fine").getLevel());
    }
}

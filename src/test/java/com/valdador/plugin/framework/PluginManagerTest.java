/*
 * Starts a Spring context holding PluginManager, the authenticator registry and its module. An
 * inline Host points the bundled plugins directory at a JUnit temporary folder and reports no
 * requirements, features or node id. Plugin folders with a plugin.xml are written there before the
 * context starts. An authenticator declared by a plugin is registered while the context is open
 * and removed when it closes. A plugin with an unknown element, or one naming a class that isn't
 * an Authenticator, adds nothing and doesn't stop a good one.
 */
package com.valdador.plugin.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.plugin.framework.cluster.NodeId;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.AuthenticatorModule;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.AuthenticatorRegistryImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PluginManagerTest {

    @TempDir
    Path plugins;

    /**
     * Public and static with an implicit no-argument constructor, so a descriptor can name it by
     * class; the empty body compiles, so Authenticator leaves no abstract method to implement.
     */
    public static class LdapAuthenticator implements Authenticator {
    }

    private AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(PluginManager.class, AuthenticatorRegistryImpl.class, AuthenticatorModule.class);
        context.registerBean(Host.class, () -> new Host() {
            public Set<Reference> fulfilledRequirements() {
                return Set.of();
            }

            public Optional<Path> bundledPluginsDirectory() {
                return Optional.of(plugins);
            }

            public boolean hasFeature(String feature) {
                return false;
            }

            public Optional<NodeId> nodeId() {
                return Optional.empty();
            }
        });
        // Refreshing starts the plugin manager, so plugin folders must be written before start()
        // is called.
        context.refresh();
        return context;
    }

    /**
     * Each plugin gets its own folder under the bundled directory, holding its descriptor as
     * plugin.xml.
     */
    private void plugin(String folder, String descriptor) throws Exception {
        Files.createDirectories(plugins.resolve(folder));
        Files.writeString(plugins.resolve(folder).resolve("plugin.xml"), descriptor);
    }

    @Test
    void aBundledPluginsAuthenticatorIsRegisteredWhileItIsEnabled() throws Exception {
        plugin("ldap", "<plugin key=\"ldap\" name=\"LDAP\"><authenticator key=\"ldap\" class=\"" + LdapAuthenticator.class.getName() + "\"/></plugin>");

        AnnotationConfigApplicationContext context = start();
        AuthenticatorRegistry registry = context.getBean(AuthenticatorRegistry.class);

        assertInstanceOf(LdapAuthenticator.class, registry.getAuthenticator("ldap"));
        // The registry obtained before closing is asked again afterwards: closing the context
        // removes the plugin's authenticator.
        context.close();
        assertNull(registry.getAuthenticator("ldap"));
    }

    @Test
    void aPluginWithAnUnknownModuleOrAWrongClassFailsAloneAndNothingOfItIsRegistered() throws Exception {
        plugin("a-unknown", "<plugin key=\"unknown\"><no-such-module/></plugin>");
        // java.lang.String is not an Authenticator, so this descriptor's class can't be used.
        plugin("b-wrong", "<plugin key=\"wrong\"><authenticator key=\"wrong\" class=\"java.lang.String\"/></plugin>");
        plugin("c-good", "<plugin key=\"good\"><authenticator key=\"good\" class=\"" + LdapAuthenticator.class.getName() + "\"/></plugin>");

        try (AnnotationConfigApplicationContext context = start()) {
            AuthenticatorRegistry registry = context.getBean(AuthenticatorRegistry.class);

            assertNull(registry.getAuthenticator("wrong"));
            // Only the good plugin's authenticator is counted; the other two add nothing.
            assertEquals(1, registry.getAllAuthenticators().size());
        }
    }
}

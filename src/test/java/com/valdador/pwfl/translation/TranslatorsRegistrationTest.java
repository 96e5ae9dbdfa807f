/*
 * Starts a context with the hook registry, its startup processor and the translators'
 * registration, then checks the registry and the JVM default locale. The system settings and user
 * settings beans are interface proxies answering only what the hook needs, and the session factory
 * maps only the one-time action changelog. The test restores the JVM default locale afterwards,
 * because the hook changes it.
 */
package com.valdador.pwfl.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.core.PlusworkflowStartupHookProcessor;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.hook.onetime.OneTimeActionChangelog;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.UserLocaleResolver;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

/**
 * The translators' startup hook, run by the hook registry when the context starts: the bundles of
 * plusworkflow-translators.xml on the classpath, one translator per name and scope, the custom
 * messages' translator, and the first supported language as the default locale.
 */
class TranslatorsRegistrationTest {

    @Configuration
    @Import({ WorkflowTestContext.class, SpringContext.class, HookRegistry.class, PlusworkflowStartupHookProcessor.class, TranslatorsRegistration.class,
            TranslatorRegistryImpl.class, CachedTranslationService.class, UserLocaleResolver.class })
    @ComponentScan("com.valdador.pwfl.cache.guava")
    static class Context {

        @Bean
        public LocalSessionFactoryBean sessionFactory(javax.sql.DataSource dataSource) throws Exception {
            // Reuses the workflow test session factory but sets OneTimeActionChangelog as its only
            // annotated class.
            LocalSessionFactoryBean sessionFactory = new WorkflowTestContext().sessionFactory(dataSource);
            sessionFactory.setAnnotatedClasses(OneTimeActionChangelog.class);
            return sessionFactory;
        }

        /** The languages parameter as an installation stores it. */
        @Bean
        SystemPropertiesBean systemPropertiesBean() {
            // Any call whose first argument is SUPPORTED_LANGUAGES answers "en;pl"; all other
            // calls answer null.
            return proxy(SystemPropertiesBean.class, args -> args[0] == DefinedSystemParameter.SUPPORTED_LANGUAGES ? "en;pl" : null);
        }

        /** The users' own settings are not read while the hook runs. */
        @Bean
        UserSettingsService userSettingsService() {
            return proxy(UserSettingsService.class, args -> null);
        }

        // Answers hashCode, equals and toString by identity and the type's simple name; every
        // other method, whatever its name, goes to the function, which sees only the arguments.
        private static <T> T proxy(Class<T> type, java.util.function.Function<Object[], Object> calls) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> type.getSimpleName();
                default -> calls.apply(args);
            }));
        }
    }

    @Test
    void theHookRegistersTheClasspathBundlesAndTheCustomMessages() throws Exception {
        // Saved because the hook sets the JVM default locale, and restored in the finally block so
        // later tests keep it.
        Locale previous = Locale.getDefault();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Context.class)) {
            TranslatorRegistry registry = context.getBean(TranslatorRegistry.class);
            Translator translator = registry.get("test-bundles", TranslatorScope.SERVER);

            assertEquals("Hello", translator.getMessage("greeting", Locale.ENGLISH));
            assertEquals("Bye", translator.getMessage("farewell", Locale.ENGLISH));
            assertNotNull(registry.get("custom-messages", TranslatorScope.SERVER));
            // "en;pl" names en first, so en becomes the default.
            assertEquals(new Locale("en"), Locale.getDefault());
        } finally {
            Locale.setDefault(previous);
        }
    }
}

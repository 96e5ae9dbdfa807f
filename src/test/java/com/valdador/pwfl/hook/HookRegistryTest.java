/*
 * Startup-hook tests, each starting its own Spring context through start(). The context is built
 * from WorkflowTestContext, the HookRegistry, the startup hook processor and three hook classes.
 * Every hook appends its name to the static runs list, and the static fail flag makes LateHook
 * throw. Starting a context already runs the hooks, as the second context and the failure test
 * show, so a test clears runs before the run it checks. The one-time hook's state lives in the
 * ota_changelog table and outlasts contexts and test runs. The first test therefore deletes that
 * row before it relies on the hook running.
 */
package com.valdador.pwfl.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.core.PlusworkflowStartupHookProcessor;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.annotation.OneTime;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.hook.onetime.ExecutionResult;
import com.valdador.pwfl.hook.onetime.OneTimeActionChangelog;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.WorkflowTestContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

/**
 * The startup hooks run through the hook registry when the root context has started: in their
 * order, a one-time hook only until its run is recorded, and a failing hook stops the start.
 */
class HookRegistryTest {

    /**
     * Static so the hook instances built by Spring and the test methods share one list and one
     * flag; clear() resets both before each test.
     */
    static final List<String> runs = new ArrayList<>();
    static boolean fail;

    @Configuration
    @Import({ WorkflowTestContext.class, HookRegistry.class, PlusworkflowStartupHookProcessor.class, LateHook.class,
            FirstHook.class, OnceHook.class })
    static class Context {

        // Reuses the test context's session factory and adds OneTimeActionChangelog as an
        // annotated class, so the changelog table can be read and written in these tests.
        @Bean
        public LocalSessionFactoryBean sessionFactory(javax.sql.DataSource dataSource) throws Exception {
            LocalSessionFactoryBean sessionFactory = new WorkflowTestContext().sessionFactory(dataSource);
            sessionFactory.setAnnotatedClasses(OneTimeActionChangelog.class);
            return sessionFactory;
        }
    }

    /**
     * LateHook declares no order, so it runs after FirstHook, which returns HIGHEST_PRECEDENCE.
     */
    @Hook
    static class LateHook extends PlusworkflowStartupHookAdapter {
        @Override
        public void startup() {
            runs.add("late");
            if (fail) {
                throw new IllegalStateException("late hook failed");
            }
        }
    }

    @Hook
    static class FirstHook extends PlusworkflowStartupHookAdapter implements Ordered {
        @Override
        public int getOrder() {
            return HIGHEST_PRECEDENCE;
        }

        @Override
        public void startup() {
            runs.add("first");
        }
    }

    /**
     * The OneTime key is the id of the changelog row that the first test deletes and reads back.
     */
    @Hook
    @OneTime("hook-registry-test-once")
    static class OnceHook extends PlusworkflowStartupHookAdapter {
        @Override
        public void startup() {
            runs.add("once");
        }
    }

    @BeforeEach
    void clear() {
        runs.clear();
        fail = false;
    }

    private static AnnotationConfigApplicationContext start() {
        return new AnnotationConfigApplicationContext(Context.class);
    }

    @Test
    void startupHooksRunInOrderAndAOneTimeHookOnce() {
        try (AnnotationConfigApplicationContext context = start()) {
            // Starting the context may already have run and recorded the one-time hook. Deleting
            // its row makes the explicit run below execute it again, and runs.clear() then drops
            // what the context start appended.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                    session.createNativeQuery("DELETE FROM ota_changelog WHERE id = 'hook-registry-test-once'").executeUpdate());
            runs.clear();
            // Expected order: "first" (highest precedence), then "late", then "once", because the
            // changelog row was just deleted.
            context.getBean(PlusworkflowStartupHookProcessor.class).startup();
            assertEquals(List.of("first", "late", "once"), runs);
            // After the run the changelog row exists again with EXECUTED, which is what keeps the
            // hook from running on the next start.
            OneTimeActionChangelog record = TransactionWrapper.get().doInHibernateTransaction(
                    session -> session.get(OneTimeActionChangelog.class, "hook-registry-test-once"));
            assertEquals(ExecutionResult.EXECUTED, record.getExecutionResult());
        }
        runs.clear();
        // A fresh context finds the EXECUTED row and skips the one-time hook, so only "first" and
        // "late" are recorded.
        try (AnnotationConfigApplicationContext context = start()) {
            assertEquals(List.of("first", "late"), runs);
        }
    }

    @Test
    void aFailingHookStopsTheStartAndTheHooksAfterIt() {
        fail = true;
        // LateHook throws while the context starts, and the failure surfaces as
        // HookExecutorException. "once" is missing from runs, so the hooks after the failing one
        // did not run.
        assertThrows(HookExecutorException.class, HookRegistryTest::start);
        assertEquals(List.of("first", "late"), runs);
    }

    @Test
    void pluginHooksRunAfterTheSystemsUntilThePluginIsInvalidated() {
        try (AnnotationConfigApplicationContext context = start()) {
            HookRegistry registry = context.getBean(HookRegistry.class);
            // Registers one plugin hook under the name "plugin". The lambda is a
            // PlusworkflowStartupHook that appends "plugin".
            registry.registerPluginHooks("plugin", List.of((PlusworkflowStartupHook) () -> runs.add("plugin")));
            runs.clear();
            registry.invoke(PlusworkflowStartupHook.class).startup();
            // Only the leading entries are compared; the plugin hook comes after both system
            // hooks.
            assertEquals(List.of("first", "late", "plugin"), runs.subList(0, 3));
            // After invalidation the plugin's hook is no longer invoked, so only the two system
            // hooks lead the list.
            registry.invalidatePluginHooks("plugin");
            runs.clear();
            registry.invoke(PlusworkflowStartupHook.class).startup();
            assertEquals(List.of("first", "late"), runs.subList(0, 2));
            // A plain Object offered as a plugin hook is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> registry.registerPluginHooks("plugin", List.of(new Object())));
        }
    }
}

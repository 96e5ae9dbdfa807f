/*
 * Runs registered hooks in two passes. System hooks and hooks added per plugin key are kept apart.
 * everyHooks first runs every hook without the OneTime annotation, and the first failure stops it
 * with a HookExecutorException. It then runs the OneTime hooks, grouped by owner, inside one
 * Hibernate transaction. A one-time hook runs only if its changelog entry is absent or says it
 * should run. Its result is then merged back as EXECUTED, SKIPPED or NOT_EXECUTED.
 */
package com.valdador.pwfl.hook;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.hook.annotation.OneTime;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.hook.onetime.ExecutionResult;
import com.valdador.pwfl.hook.onetime.OneTimeActionChangelog;
import com.valdador.pwfl.hook.onetime.OneTimeHookExecutionException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Abstract processor for executing hooks. It contains logic definition for
 * executing hook and supports executing {@link OneTime} hooks.
 * 
 * @param <T>
 *            Type of hook
 */
public abstract class AbstractHookProcessor<T> implements HookProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractHookProcessor.class);

    /**
     * initSystemHooks replaces this with the caller's list, and removeAll then changes that same
     * list, so it must support removal.
     */
    private List<T> hooks = new LinkedList<>();

    /**
     * A linked multimap keeps insertion order and allows duplicates, so each plugin's hooks run in
     * the order they were added.
     */
    private Multimap<String, T> pluginHooks = LinkedListMultimap.create();

    @Override
    public void initSystemHooks(List<T> hooks) {
        this.hooks = hooks;
    }

    @Override
    public void addPluginHook(String pluginKey, Object hook) {
        // The cast is unchecked, so an object of the wrong type is only caught later, when it is
        // used as a T.
        @SuppressWarnings("unchecked")
        T cast = (T) hook;
        pluginHooks.put(pluginKey, cast);
    }

    @Override
    public void invalidateForPlugin(String pluginKey) {
        // Drops every hook under the key, regular and one-time alike.
        pluginHooks.removeAll(pluginKey);
    }

    public void removeAll(List<T> hooks) {
        this.hooks.removeAll(hooks);
    }

    /**
     * @return List of all following hook except {@link OneTime} hook executable of this processor.
     */
    public List<T> getHooks() {
        // System hooks come first, then plugin hooks in insertion order.
        return Stream.concat(hooks.stream(), pluginHooks.values().stream())
                .filter(this::isNotOneTimeHook)
                .collect(Collectors.toList());
    }

    /**
     * @return Map of all project related {@link OneTime} hook executable of this processor
     * with project key as map key.
     */
    public Map<String, Collection<T>> getOneTimeHooks() {
        Multimap<String, T> oneTimeHooks = LinkedListMultimap.create();
        List<T> plusworkflowOneTimeHooks = hooks.stream().filter(this::isOneTimeHook).collect(Collectors.toList());
        if (!plusworkflowOneTimeHooks.isEmpty()) {
            // System one-time hooks are grouped under the fixed owner key "plusworkflow".
            oneTimeHooks.putAll("plusworkflow", plusworkflowOneTimeHooks);
        }

        for (String pluginKey : pluginHooks.keySet()) {
            List<T> pluginOneTimeHooks = pluginHooks.get(pluginKey).stream()
                    .filter(this::isOneTimeHook)
                    .collect(Collectors.toList());
            if (!pluginOneTimeHooks.isEmpty()) {
                oneTimeHooks.putAll(pluginKey, pluginOneTimeHooks);
            }
        }

        // Owners with no one-time hooks are left out, so an empty map means there are none
        // anywhere.
        return oneTimeHooks.asMap();
    }

    protected void everyHooks(HookCallback<T> hookTask) {
        for (T hook : getHooks()) {
            try {
                log.info("Executing hook: {}", hook.getClass());
                hookTask.doWithHook(hook);
            } catch (Exception e) {
                // The first failure ends the loop, so later hooks and all one-time hooks are not
                // run.
                throw new HookExecutorException("Error during executing hook: " + hook.getClass(), e);
            }
        }
        everyOneTimeHooks(hookTask);
    }

    private void everyOneTimeHooks(HookCallback<T> hookTask) {
        Map<String, Collection<T>> oneTimeHooks = getOneTimeHooks();
        if (oneTimeHooks.isEmpty()) {
            return; // to prevent create transaction unnecessary
        }

        // All one-time hooks of all owners share this single transaction.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                oneTimeHooks.forEach((project, hooks) ->
                        hooks.forEach(hook -> {
                            // The changelog is looked up and merged by this key alone. Project is
                            // only a stored column, so hooks that share a key under different
                            // owners share one entry.
                            String key = AnnotationUtils.findAnnotation(hook.getClass(), OneTime.class).value();
                            try {
                                if (shouldExecuteOneTimeHook(key)) {
                                    hookTask.doWithHook(hook);
                                    saveOrUpdateAction(key, project, ExecutionResult.EXECUTED, null);
                                    log.info("Hook: " + hook.getClass() + " was marked as EXECUTED.");
                                }
                            } catch (OneTimeHookExecutionException e) {
                                // A flagged skip is recorded as SKIPPED and anything else as
                                // NOT_EXECUTED. Either way the loop goes on to the next hook.
                                ExecutionResult result = e.isSkipExecution() ? ExecutionResult.SKIPPED : ExecutionResult.NOT_EXECUTED;
                                saveOrUpdateAction(key, project, result, null);
                                log.error(e.getMessage(), e);
                                log.info("Hook: " + hook.getClass() + " was marked as " + result + ".");
                            } catch (Exception e) {
                                // Any other exception is recorded as NOT_EXECUTED and then
                                // rethrown, which stops the remaining one-time hooks.
                                saveOrUpdateAction(key, project, ExecutionResult.NOT_EXECUTED, null);
                                log.error("Hook: " + hook.getClass() + " was marked as NOT_EXECUTED.");
                                throw new HookExecutorException("Error during executing hook: " + hook.getClass(), e);
                            }
                        })
                )
        );
    }

    private boolean isOneTimeHook(T hook) {
        return AnnotationUtils.findAnnotation(hook.getClass(), OneTime.class) != null;
    }

    private boolean isNotOneTimeHook(T hook) {
        return !isOneTimeHook(hook);
    }

    private boolean shouldExecuteOneTimeHook(String key) {
        OneTimeActionChangelog action = ServiceFactory.getCustomService(OneTimeActionChangelog.class, String.class).get(key);
        // With no entry yet the hook runs. An existing entry decides through shouldExecute.
        return action == null || action.shouldExecute();
    }

    private void saveOrUpdateAction(String key, String project, ExecutionResult result, String message) {
        OneTimeActionChangelog action = OneTimeActionChangelog.builder()
                .id(key)
                .executionDate(new Date())
                .executionResult(result)
                .project(project)
                .message(message)
                .build();

        // merge inserts or updates the entry with this id, replacing its date and result.
        ServiceFactory.getCustomService(OneTimeActionChangelog.class, String.class)
                .getSession()
                .merge(action);
    }

    public static interface HookCallback<T> {
        void doWithHook(T hook);
    }
}

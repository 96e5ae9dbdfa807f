/*
 * Collects hooks of one type from two sources and runs a callback over their union. The system
 * list is set once by initSystemHooks, and the per-plugin multimap is filled by addPluginHook and
 * cleared by invalidateForPlugin. Subclasses pass everyHooks a HookCallback that calls the
 * specific hook method, and getHooks merges both sources again on each run.
 */
package com.valdador.pwfl.hook;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.hook.exception.HookExecutorException;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class which executes {@link HookProcessor} methods.
 * Maintains both system's hooks list
 * and plugin's hooks list.
 */
public abstract class AbstractHookProcessor<T> implements HookProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractHookProcessor.class);

    private List<T> hooks = new LinkedList<T>();
    private Multimap<String, T> pluginHooks = LinkedListMultimap.create();

    @Override
    public void initSystemHooks(List<T> hooks) {
        this.hooks = hooks;
    }

    @Override
    public void addPluginHook(String pluginKey, Object hook) {
        // The cast is unchecked, so a hook of the wrong type is accepted here and fails with
        // ClassCastException only when a callback uses it.
        pluginHooks.put(pluginKey, (T) hook);
    }

    @Override
    public void invalidateForPlugin(String pluginKey) {
        pluginHooks.removeAll(pluginKey);
    }

    public void removeAll(List<T> hooks) {
        this.hooks.removeAll(hooks);
    }

    public List<T> getHooks() {
        // System hooks come first, then plugin hooks in insertion order across all plugin keys,
        // which LinkedListMultimap keeps.
        List<T> fullHooksList = Stream
                .concat(hooks.stream(), pluginHooks.values().stream())
                .collect(Collectors.toList());
        return fullHooksList;
    }

    /**
     * Template method that executes proper hook method for each
     * {@link #getHooks()}.
     *
     * @param hookTask implements specific method of every single
     *                 hook.
     */
    protected void everyHooks(HookCallback<T> hookTask) {
        for (T hook : getHooks()) {
            try {
                log.debug("Executing hook: {}", hook.getClass());
                hookTask.doWithHook(hook);
            } catch (Exception e) {
                throw new HookExecutorException("Error during executing hook: " + hook.getClass(), e);
            }
        }
    }

    protected interface HookCallback<T> {
        void doWithHook(T hook);
    }

}

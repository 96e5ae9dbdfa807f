/*
 * Connects a plugin's annotated workflow components to the shared component registry and to a
 * fixed set of script injectors, and removes them again. initModule builds the injectors once,
 * each sharing the plugin context, the registry and the web scripts. enable discovers annotated
 * classes, registers instances under this plugin's source and injects scripts for what was
 * registered; it then rejects duplicates or invalid classes, and finally reschedules active tasks.
 * disable undoes both steps, so the injector list must be filled by initModule before enable or
 * disable can do anything.
 */
package com.valdador.pwfl.workflow.component;

import com.google.common.collect.Lists;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.support.ScheduledTasksScripts;
import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.datasource.support.DataSourcesInjectScripts;
import com.valdador.pwfl.datasource.support.DataSourcesScripts;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;
import com.valdador.pwfl.workflow.form.action.support.ActionsScripts;
import com.valdador.pwfl.workflow.form.component.support.ComponentsFormScripts;
import com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser;
import com.valdador.pwfl.workflow.form.eventaction.annotation.EventActions;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.support.ValidatorsScripts;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkflowComponentsModule extends ModuleSupport<Void> {

    public static final String NAME = "workflow-components";

    @Autowired
    private WorkflowComponentRegistry componentRegistry;
    @Autowired
    private WebScripts webScripts;

    /**
     * Filled only by initModule and then iterated in insertion order by both injectAllScripts and
     * removeAllScripts, so injection and removal touch the same six injectors.
     */
    private List<AbstractScripts> abstractScriptsList = Lists.newArrayList();

    @Override
    protected void initModule() throws PluginsException {
        abstractScriptsList.add(new ActionsScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new ValidatorsScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new DataSourcesInjectScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new DataSourcesScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new ScheduledTasksScripts(getPlugin().getContext(), componentRegistry, webScripts));
        abstractScriptsList.add(new ComponentsFormScripts(getPlugin().getContext(), componentRegistry, webScripts));
    }

    @Override
    public void enable() {
        // Scans the plugin context for classes carrying any of these eight annotations; only
        // annotated classes become candidates for registration.
        AnnotatedComponentDiscovery componentDiscovery = new AnnotatedComponentDiscovery(getPlugin().getContext(),
                Actions.class, EventActions.class, Validator.class, VariableSetter.class, Application.class, DataChooser.class, ScheduledTask.class, DataSource.class);
        // Instances are created through the plugin's bean context rather than by plain
        // construction.
        InstanceFactory instanceFactory = new BeanInstanceFactory(getPlugin().getContext());
        // Registration is keyed by this plugin's source; the returned summary also records which
        // classes clashed with existing components or failed validation.
        RegistrationSummary summary = componentRegistry.registerComponents(componentDiscovery, instanceFactory, source());
        // Scripts are injected before the duplicate and invalid checks below, which is why each
        // failure path calls disable to remove them again.
        injectAllScripts(summary);

        Map<String, String> duplicatedComponents = summary.getDuplicatedComponents();
        if (!duplicatedComponents.isEmpty()) {
            // disable both removes the injected scripts and unregisters everything under this
            // plugin's source, so a rejected plugin leaves none of its components registered when
            // the exception propagates.
            disable();
            throw new InvalidComponentException("Plugin '%s' contains duplicated components: %s".formatted(getPlugin().getKey(), duplicatedComponents))
                    .localizedMessage("plugin.components.duplicated", duplicatedComponents);
        }
        // CollectionUtils.isNotEmpty also treats a null list as empty, so a summary without
        // invalid components passes this check.
        List<Class<?>> invalidComponents = summary.getInvalidComponents();
        if (CollectionUtils.isNotEmpty(invalidComponents)) {
            disable();
            throw new InvalidComponentException("Plugin '%s' contains invalid components: %s".formatted(getPlugin().getKey(), invalidComponents))
                    .localizedMessage("plugin.components.invalid", invalidComponents.toString());
        }

        // Active tasks are rescheduled only when the scheduler has already started, so components
        // registered earlier than that are not scheduled from here.
        ScheduledTasksManager tasksManager = ScheduledTasksManager.getInstance();
        if (tasksManager.isInitialized()) {
            tasksManager.getScheduler().scheduleAllActiveTasks();
        }
    }

    /**
     * Each injector receives the same summary, in the order they were added in initModule.
     */
    private void injectAllScripts(RegistrationSummary summary) {
        for (AbstractScripts scripts : abstractScriptsList) {
            scripts.injectScripts(summary);
        }
    }

    @Override
    public void disable() {
        removeAllScripts();
        componentRegistry.unregisterComponents(source());
    }

    private void removeAllScripts() {
        for (AbstractScripts scripts : abstractScriptsList) {
            scripts.removeAll();
        }
    }

    /**
     * Built afresh on each call from the descriptor's key and name, so enable and disable both
     * describe the plugin with the same pair.
     */
    private ComponentSource source() {
        PluginDescriptor plugin = getPlugin().getPluginDescriptor();
        return new ComponentSource(plugin.getKey(), plugin.getName());
    }

}

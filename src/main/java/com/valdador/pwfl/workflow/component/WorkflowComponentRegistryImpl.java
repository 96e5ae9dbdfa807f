/*
 * Keeps every registered workflow component in memory, grouped first by component type and then by
 * id, with each entry remembering the class it was created from. registerComponents discovers
 * classes, lets WorkflowComponentFactory build their components, tags each with its
 * ComponentSource and stores them. Successes, duplicates and failures are collected in a
 * RegistrationSummary rather than thrown. All lookups go through getComponents, which knows only
 * the eight types seeded in the constructor and matches them by exact class. Removing a data
 * source also invalidates its entry in DataSourceService.
 */
package com.valdador.pwfl.workflow.component;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.exception.ComponentAlreadyRegisteredException;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.application.Application;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.datachooser.DataChooser;
import com.valdador.pwfl.workflow.form.eventaction.EventActionDefinition;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import lombok.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class WorkflowComponentRegistryImpl implements WorkflowComponentRegistry {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private WorkflowComponentFactory factory;

    // Type of component to <Id of component to <Source class, Component instance>>
    private Map<Class<? extends WorkflowComponent>, ConcurrentMap<String, ComponentHolder>> registry = Maps
            .newConcurrentMap();

    /**
     * The eight types put here are the only keys registry ever holds. A component whose runtime
     * class is not exactly one of them, such as a subclass, makes getComponents fail with
     * IllegalArgumentException.
     */
    public WorkflowComponentRegistryImpl() {
        super();
        registry.put(ActionDefinition.class, Maps.newConcurrentMap());
        registry.put(EventActionDefinition.class, Maps.newConcurrentMap());
        registry.put(Validator.class, Maps.newConcurrentMap());
        registry.put(VariableSetter.class, Maps.newConcurrentMap());
        registry.put(Application.class, Maps.newConcurrentMap());
        registry.put(DataChooser.class, Maps.newConcurrentMap());
        registry.put(ScheduledTask.class, Maps.newConcurrentMap());
        registry.put(InvocableDataSource.class, Maps.newConcurrentMap());
    }

    @Override
    public RegistrationSummary registerComponents(ComponentDiscovery strategy, InstanceFactory instanceFactory,
                                                  ComponentSource source) {
        RegistrationSummary summary = new RegistrationSummary();
        Set<Class<?>> classes = strategy.discoverComponentsClasses();
        // Each discovered class is handled on its own, so one failing class does not stop the
        // rest.
        for (Class<?> clazz : classes) {
            try {
                // Components are registered one at a time. If one fails, those before it from the
                // same class stay registered and in the summary, and the rest of that class are
                // skipped.
                for (WorkflowComponent component : factory.createComponents(clazz, instanceFactory)) {
                    component.setSource(source);
                    registerComponent(component, clazz);
                    summary.addRegisteredComponent(component);
                }
            } catch (ComponentAlreadyRegisteredException e) {
                logger.error("Duplicate component registration", e);
                // The summary records the id and source of the component already in the registry,
                // not those of the rejected newcomer.
                ComponentDefinition alreadyRegisteredComponent = e.getAlreadyRegisteredComponent();
                summary.addDuplicatedComponent(alreadyRegisteredComponent.getId(),
                        alreadyRegisteredComponent.getSource().getId());
            } catch (Exception e) {
                logger.error("Error creating component(s) defined @ {}", clazz, e);
                summary.addInvalidComponent(clazz);
            }
        }
        return summary;
    }

    public void registerComponent(WorkflowComponent component, Class<?> sourceClass) {
        Assert.notNull(component, "[Assertion failed] - this argument is required; it must not be null");

        ConcurrentMap<String, ComponentHolder> components = getComponents(component.getClass());
        // putIfAbsent makes the check and insert atomic. With concurrent registrations of one id,
        // exactly one wins and the first entry is never overwritten.
        ComponentHolder existing = components.putIfAbsent(component.getId(), new ComponentHolder(sourceClass, component));
        if (existing != null) {
            throw new ComponentAlreadyRegisteredException(existing.getComponent());
        }
        logger.info("Component [" + component.getId() + "] was registered.");
    }

    @Override
    public void unregisterComponents(ComponentSource componentSource) {
        // Removing entries while streaming over the same map's values is allowed, because Guava's
        // newConcurrentMap returns a ConcurrentHashMap whose views are weakly consistent.
        // Components are matched through the source stored on the component itself.
        registry.forEach((type, holder) -> {
            holder.values().stream()
                    .filter(componentHolder -> componentHolder.hasSource(componentSource))
                    .forEach(componentHolder -> unregisterComponent(componentHolder.getComponent()));
        });
        logger.info("Unregistered all components from {}", componentSource.getId());
    }

    /**
     * Removes by runtime class and id. Removing an id that is absent changes nothing but is still
     * logged.
     */
    public void unregisterComponent(WorkflowComponent component) {
        Assert.notNull(component, "[Assertion failed] - this argument is required; it must not be null");
        ConcurrentMap<String, ComponentHolder> components = getComponents(component.getClass());
        components.remove(component.getId());
        logger.info("Component [" + component.getId() + "] of type [" + component.getClass()
                + "] was removed from registry.");
        // Uses an exact class comparison, consistent with how registry is keyed, so only
        // InvocableDataSource entries get their cache invalidated.
        if (component.getClass().equals(InvocableDataSource.class)) {
            invalidateDataSourceCache(component.getId());
        }
    }

    /**
     * Like the other unregister-by-id methods, it rejects a null, empty or blank id but does not
     * check that the id is registered.
     */
    public void unregisterAction(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        ConcurrentMap<String, ComponentHolder> components = getComponents(ActionDefinition.class);
        components.remove(id);
        logger.info("Action [" + id + "] was removed from registry.");
    }

    @Override
    public ActionDefinition getAction(String id) {
        return getComponent(ActionDefinition.class, id);
    }

    @Override
    public List<ActionDefinition> getActions() {
        return getComponentValues(ActionDefinition.class);
    }

    public Class<?> getActionSourceClass(String id) {
        return getComponentSourceClass(ActionDefinition.class, id);
    }

    @Override
    public Optional<EventActionDefinition> getEventAction(String id) {
        // Unlike the other getters, which return null for an unknown id, this one reports absence
        // as an empty Optional.
        return Optional.ofNullable((EventActionDefinition) getComponent(EventActionDefinition.class, id));
    }

    @Override
    public List<EventActionDefinition> getEventActions() {
        return getComponentValues(EventActionDefinition.class);
    }

    public void unregisterValidator(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        ConcurrentMap<String, ComponentHolder> components = getComponents(Validator.class);
        components.remove(id);
        logger.info("Validator [" + id + "] was removed from registry.");
    }

    @Override
    public Validator getValidator(String id) {
        return getComponent(Validator.class, id);
    }

    @Override
    public List<Validator> getValidators() {
        return getComponentValues(Validator.class);
    }

    @Override
    public Class<?> getValidatorSourceClass(String id) {
        return getComponentSourceClass(Validator.class, id);
    }

    public void unregisterVariableSetter(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        ConcurrentMap<String, ComponentHolder> components = getComponents(VariableSetter.class);
        components.remove(id);
        logger.info("VariableSetter [" + id + "] was removed from registry.");
    }

    @Override
    public VariableSetter getVariableSetter(String id) {
        return getComponent(VariableSetter.class, id);
    }

    @Override
    public List<VariableSetter> getVariableSetters() {
        return getComponentValues(VariableSetter.class);
    }

    public void unregisterApplication(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        ConcurrentMap<String, ComponentHolder> components = getComponents(Application.class);
        components.remove(id);
        logger.info("Application [" + id + "] was removed from registry.");
    }

    @Override
    public Application getApplication(String id) {
        return getComponent(Application.class, id);
    }

    @Override
    public List<Application> getApplications() {
        return getComponentValues(Application.class);
    }

    public void unregisterDataChooser(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        ConcurrentMap<String, ComponentHolder> components = getComponents(DataChooser.class);
        components.remove(id);
        logger.info("DataChooser [" + id + "] was removed from registry.");
    }

    @Override
    public DataChooser getDataChooser(String id) {
        return getComponent(DataChooser.class, id);
    }

    @Override
    public List<DataChooser> getDataChoosers() {
        return getComponentValues(DataChooser.class);
    }

    public void unregisterScheduledTask(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        ConcurrentMap<String, ComponentHolder> components = getComponents(ScheduledTask.class);
        components.remove(id);
        logger.info("Scheduled task [" + id + "] was removed from registry.");
    }

    public ScheduledTask getScheduledTask(String id) {
        return getComponent(ScheduledTask.class, id);
    }

    @Override
    public List<ScheduledTask> getScheduledTasks() {
        return getComponentValues(ScheduledTask.class);
    }

    /**
     * Returns the first scheduled task whose source class equals clazz, or null if there is none.
     * When one class produced several tasks, which one comes first depends on the map's iteration
     * order.
     */
    public ScheduledTask getScheduledTask(Class<?> clazz) {
        ConcurrentMap<String, ComponentHolder> scheduledTasks = getComponents(ScheduledTask.class);
        for (ComponentHolder holder : scheduledTasks.values()) {
            if (holder.getSourceClass().equals(clazz)) {
                return (ScheduledTask) holder.getComponent();
            }
        }
        return null;
    }

    @Override
    public Class<?> getScheduledTaskClass(String id) {
        return getComponentSourceClass(ScheduledTask.class, id);
    }

    public void unregisterDataSource(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        ConcurrentMap<String, ComponentHolder> components = getComponents(InvocableDataSource.class);
        components.remove(id);
        // Always invalidates the cache for this id, even when no data source was registered under
        // it.
        invalidateDataSourceCache(id);
        logger.info("Data source [" + id + "] was removed from registry.");
    }

    @Override
    public InvocableDataSource getDataSource(String id) {
        return getComponent(InvocableDataSource.class, id);
    }

    /**
     * Uses the same first-match search as getScheduledTask(Class), but over data sources.
     */
    public InvocableDataSource getDataSource(Class<?> clazz) {
        ConcurrentMap<String, ComponentHolder> dataSources = getComponents(InvocableDataSource.class);
        for (ComponentHolder holder : dataSources.values()) {
            if (holder.getSourceClass().equals(clazz)) {
                return (InvocableDataSource) holder.getComponent();
            }
        }
        return null;
    }

    public List<InvocableDataSource> getDataSources() {
        return getComponentValues(InvocableDataSource.class);
    }

    @Override
    public Class<?> getDataSourceClass(String id) {
        return getComponentSourceClass(InvocableDataSource.class, id);
    }

    private void invalidateDataSourceCache(String id) {
        // The DataSourceService is fetched from the Spring context on each call rather than being
        // injected.
        DataSourceService dataSourceService = SpringContext.getBean(DataSourceService.class);
        dataSourceService.invalidateDatasource(id);
    }

    /**
     * The cast to T is unchecked, so asking for the wrong type fails with ClassCastException only
     * where the caller uses the result.
     */
    private <T> T getComponent(Class<?> component, String id) {
        ConcurrentMap<String, ComponentHolder> components = getComponents(component);
        ComponentHolder holder = components.get(id);
        return holder == null ? null : (T) holder.getComponent();
    }

    @Override
    public Class<?> getComponentSourceClass(WorkflowComponent definition) {
        // Uses the definition's runtime class, so the lookup succeeds only when that class is one
        // of the registry keys.
        return getComponentSourceClass(definition.getClass(), definition.getId());
    }

    /**
     * Returns null for an unknown id; an unknown type fails in getComponents instead.
     */
    private Class<?> getComponentSourceClass(Class<?> component, String id) {
        ConcurrentMap<String, ComponentHolder> components = getComponents(component);
        ComponentHolder holder = components.get(id);
        return holder == null ? null : holder.getSourceClass();
    }

    /**
     * Copies the holders' components into a fresh list on each call. The result is a snapshot
     * callers may modify without touching the registry, and its order follows map iteration, so it
     * is not fixed.
     */
    private <T> T getComponentValues(Class<?> component) {
        ConcurrentMap<String, ComponentHolder> components = getComponents(component);
        List<ComponentDefinition> definitions = Lists.newArrayList();
        for (ComponentHolder holder : components.values()) {
            definitions.add(holder.getComponent());
        }
        return (T) definitions;
    }

    private ConcurrentMap<String, ComponentHolder> getComponents(Class<?> component) {
        ConcurrentMap<String, ComponentHolder> components = registry.get(component);
        // A type not seeded in the constructor fails here with IllegalArgumentException naming the
        // class.
        Assert.notNull(components, "Component [" + component.getName() + "] has not been initialized in component registry.");
        return components;
    }

    @Value
    private static class ComponentHolder {

        Class<?> sourceClass;
        WorkflowComponent component;

        /**
         * Objects.equals lets a component with a null source match a null argument instead of
         * throwing.
         */
        boolean hasSource(ComponentSource source) {
            return Objects.equals(component.getSource(), source);
        }
    }

}

/*
 * Registers components per source from a discovery strategy and an instance factory, and removes
 * them per source. Once registered, components are read by kind, either one by id or all of that
 * kind, and some kinds also give back the class that defines them.
 */
package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.workflow.application.Application;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.datachooser.DataChooser;
import com.valdador.pwfl.workflow.form.eventaction.EventActionDefinition;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetter;

import java.util.List;
import java.util.Optional;

/**
 * Holds the registered workflow components by kind and id, and the class that defines each.
 */
public interface WorkflowComponentRegistry {

	/**
	 * Registers the components of the classes that the discovery finds, each class made by the factory,
	 * under the given source.
	 */
	RegistrationSummary registerComponents(ComponentDiscovery strategy, InstanceFactory instanceFactory,
			ComponentSource source);

	/**
	 * Takes the same kind of source value that registerComponents is given.
	 */
	void unregisterComponents(ComponentSource componentSource);

	ActionDefinition getAction(String id);

	List<ActionDefinition> getActions();

	/**
	 * Unlike the other single lookups, this one returns an Optional, so callers handle absence
	 * explicitly. What the others return for an unknown id is left to the implementation.
	 */
	Optional<EventActionDefinition> getEventAction(String id);

	List<EventActionDefinition> getEventActions();

	Validator getValidator(String id);

	List<Validator> getValidators();

	Class<?> getValidatorSourceClass(String id);

	VariableSetter getVariableSetter(String id);

	List<VariableSetter> getVariableSetters();

	Application getApplication(String id);

	List<Application> getApplications();

	DataChooser getDataChooser(String id);

	List<DataChooser> getDataChoosers();

	List<ScheduledTask> getScheduledTasks();

	Class<?> getScheduledTaskClass(String id);

	InvocableDataSource getDataSource(String id);

	List<InvocableDataSource> getDataSources();

	Class<?> getDataSourceClass(String id);

	/**
	 * Takes the component object itself rather than an id, so it is not tied to one kind.
	 */
	Class<?> getComponentSourceClass(WorkflowComponent definition);
}

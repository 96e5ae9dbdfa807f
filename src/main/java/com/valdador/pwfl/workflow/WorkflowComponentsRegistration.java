/*
 * Runs at application startup. It finds classes carrying the listed component annotations in the
 * Spring context and registers them in WorkflowComponentRegistry under this module's
 * ComponentSource. It then passes the resulting RegistrationSummary to each of four script
 * injectors. Injection depends on the summary, so registration must come first. Last, a new
 * PlusClassLoader is set as the system class loader in the plugin class loader registry.
 */
package com.valdador.pwfl.workflow;

import com.google.common.collect.Lists;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.datasource.support.DataSourcesScripts;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;
import com.valdador.pwfl.workflow.form.action.support.ActionsScripts;
import com.valdador.pwfl.workflow.form.component.support.ComponentsFormScripts;
import com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.support.ValidatorsScripts;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Hook system uruchamiany podczas startu aplikacji
 */
@Hook
public class WorkflowComponentsRegistration extends PlusworkflowStartupHookAdapter {

	@Autowired
	private WorkflowComponentRegistry registry;

	@Autowired
	private WebScripts webScripts;

	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	private PluginClassLoaderRegistry classLoaderRegistry;
	
	@Override
	public void startup() {

		// Only classes carrying one of these seven annotation types are discovered; a component
		// with any other annotation is not registered here.
		AnnotatedComponentDiscovery componentDiscovery = new AnnotatedComponentDiscovery(applicationContext,
				Actions.class, Validator.class, VariableSetter.class, Application.class, DataChooser.class, ScheduledTask.class, DataSource.class);
		// Scanning is limited to classes under the program's packages, as the context's component scan.
		componentDiscovery.setBasePackage("com.valdador,com.talrarex");

		// Instances are obtained through the application context, not built directly with
		// constructors.
		InstanceFactory instanceFactory = new BeanInstanceFactory(applicationContext);
		// The returned summary describes what was registered and is the only input each script
		// injector receives.
		RegistrationSummary summary = registry.registerComponents(componentDiscovery, instanceFactory, source());

		List<AbstractScripts> scriptsList = initScripts();
		// Every injector gets the same summary, in list order: actions, validators, data sources,
		// form components.
		for (AbstractScripts scripts : scriptsList) {
			scripts.injectScripts(summary);
		}
		classLoaderRegistry.setSystemClassLoader(new PlusClassLoader());
		
	}

	/**
	 * Each injector shares the same context, registry and WebScripts; a new script kind needs its
	 * own entry here to be injected.
	 */
	private List<AbstractScripts> initScripts() {
		List<AbstractScripts> scriptsList = Lists.<AbstractScripts>newArrayList();
		scriptsList.add(new ActionsScripts(applicationContext, registry, webScripts));
		scriptsList.add(new ValidatorsScripts(applicationContext, registry, webScripts));
		scriptsList.add(new DataSourcesScripts(applicationContext, registry, webScripts));
		scriptsList.add(new ComponentsFormScripts(applicationContext, registry, webScripts));
		return scriptsList;
	}

	/**
	 * A new ComponentSource is built per call, holding an identifier and a display name that label
	 * the registered components.
	 */
	private ComponentSource source() {
		return new ComponentSource("plusworkflow", "PlusWorkflow");
	}
}

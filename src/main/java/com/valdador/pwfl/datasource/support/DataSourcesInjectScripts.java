/*
 * Adds a script resource to the form fragment of the web scripts for each newly registered data
 * source whose source class carries @DataSourceScript. injectScripts walks the registration
 * summary's components and looks up each one's source class in the component registry. It then
 * loads the annotation's path from the class path and stores the injected result in the inherited
 * scripts collection.
 */
package com.valdador.pwfl.datasource.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.datasource.annotation.DataSourceScript;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Injects into the activity forms, which call the data sources, the @DataSourceScript of each
 * registered data source (DataSourcesScripts injects the same into the process editor).
 */
public class DataSourcesInjectScripts extends AbstractScripts {

	public DataSourcesInjectScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry, WebScripts webScripts) {
		super(resourceLoader, componentRegistry, webScripts);
	}

	@Override
	public void injectScripts(RegistrationSummary registrationSummary) {
		for (WorkflowComponent definition : registrationSummary.getRegisteredComponents()) {
			Class<?> source = componentRegistry.getComponentSourceClass(definition);
			// A null source class, or a component that is not a data source, is skipped.
			if (definition instanceof InvocableDataSource && source != null && source.isAnnotationPresent(DataSourceScript.class)) {
				// The annotation value is a class path location. For example, js/ds.js is loaded
				// as classpath:js/ds.js.
				Resource res = resourceLoader.getResource("classpath:" + source.getAnnotation(DataSourceScript.class).value());
				// A missing resource ends the whole call with IllegalArgumentException. Scripts
				// already added for earlier components in this call stay in the collection.
				if (!res.exists()) {
					throw new IllegalArgumentException(
							"Resource specified in @DataSourceScript annotation [" + res.getDescription() + "] does not exists");
				}
				scripts.add(webScripts.inject(UIFragment.FORM, res));
			}
		}
	}
}

/*
 * Looks only at the components that one registration added. For each scheduled task whose source
 * class carries @ScheduledTaskScript, it loads the class-path resource that the annotation names
 * and hands it to WebScripts for injection. It keeps what that returns in the scripts collection
 * inherited from AbstractScripts. The loader, registry and injector it uses are the superclass's
 * fields, set through the constructor.
 */
package com.valdador.pwfl.administration.scheduledtask.support;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Injects the parameter form's script of each registered scheduled task whose class names one with @ScheduledTaskScript.
 */
public class ScheduledTasksScripts extends AbstractScripts {

	/**
	 * The three collaborators are kept by AbstractScripts, and injectScripts reads them as
	 * inherited fields.
	 */
	public ScheduledTasksScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry, WebScripts webScripts) {
		super(resourceLoader, componentRegistry, webScripts);
	}

	@Override
	public void injectScripts(RegistrationSummary registrationSummary) {
		// Only the components of this registration summary are checked, not everything already in
		// the registry.
		for (WorkflowComponent definition : registrationSummary.getRegisteredComponents()) {
			Class<?> source = componentRegistry.getComponentSourceClass(definition);
			// Components that are no ScheduledTask, that have no source class or that lack the
			// annotation are skipped.
			if (definition instanceof ScheduledTask && source != null && source.isAnnotationPresent(ScheduledTaskScript.class)) {
				// As the other form scripts, it is injected into UIFragment.PWE.
				Resource res = resourceLoader.getResource("classpath:" + source.getAnnotation(ScheduledTaskScript.class).value());
				// The annotation value is prefixed with classpath:, so a value of js/task.js is
				// looked up as classpath:js/task.js. A missing resource stops the loop with an
				// IllegalArgumentException, and scripts already added earlier in the loop stay in
				// the list.
				if (!res.exists()) {
					throw new IllegalArgumentException(
							"Resource specified in @ScheduledTaskScript annotation [" + res.getDescription() + "] does not exists");
				}
				scripts.add(webScripts.inject(UIFragment.PWE, res));
			}
		}
	}
}

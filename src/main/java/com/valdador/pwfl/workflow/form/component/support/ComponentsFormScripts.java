/*
 * Walks the components of one registration summary and asks the component registry for the class
 * each came from. For each class that carries @ComponentsFormScript, it loads the named class-path
 * resource, injects it, and adds the handle to the inherited scripts list. A resource that does
 * not exist stops the walk with an exception, and scripts injected before that point stay in the
 * list.
 */
package com.valdador.pwfl.workflow.form.component.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;

import java.util.HashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Injects the process editor's script of the registered components whose class names one with @ComponentsFormScript,
 * once per class.
 */
public class ComponentsFormScripts extends AbstractScripts {

	public ComponentsFormScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry, WebScripts webScripts) {
		super(resourceLoader, componentRegistry, webScripts);
	}

	@Override
	public void injectScripts(RegistrationSummary registrationSummary) {
		// Holds the classes already handled in this call. The set is local, so repeats are skipped
		// within one summary only.
		Set<Class<?>> injected = new HashSet<>();
		for (WorkflowComponent definition : registrationSummary.getRegisteredComponents()) {
			Class<?> source = componentRegistry.getComponentSourceClass(definition);
			// The add comes last, so only annotated classes enter the set. A second component of
			// the same class then finds its class already there and is skipped.
			if (source != null && source.isAnnotationPresent(ComponentsFormScript.class) && injected.add(source)) {
				// As the other form scripts, it is injected into UIFragment.PWE.
				Resource res = resourceLoader.getResource("classpath:" + source.getAnnotation(ComponentsFormScript.class).value());
				// A missing file fails when the components are registered, not later when a page
				// loads.
				if (!res.exists()) {
					throw new IllegalArgumentException(
							"Resource specified in @ComponentsFormScript annotation [" + res.getDescription() + "] does not exists");
				}
				scripts.add(webScripts.inject(UIFragment.PWE, res));
			}
		}
	}
}

/*
 * Looks through each component registered in one pass and keeps only the validators. For each one
 * whose source class carries @ValidatorScript, it loads the named classpath resource and injects
 * it into the process editor's fragment. The handles it gets back are collected in the inherited
 * scripts list.
 */
package com.valdador.pwfl.workflow.form.validator.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.support.AbstractScripts;
import com.valdador.pwfl.workflow.form.validator.annotation.ValidatorScript;
import com.valdador.pwfl.workflow.form.validator.Validator;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Injects the process editor's script of each registered validator whose class names one with @ValidatorScript.
 */
public class ValidatorsScripts extends AbstractScripts {

	public ValidatorsScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry, WebScripts webScripts) {
		super(resourceLoader, componentRegistry, webScripts);
	}

	@Override
	public void injectScripts(RegistrationSummary registrationSummary) {
		// Only the components of this registration summary are visited, not every component in the
		// registry.
		for (WorkflowComponent definition : registrationSummary.getRegisteredComponents()) {
			Class<?> source = componentRegistry.getComponentSourceClass(definition);
			// The registry may report no source class, so the null check comes before the
			// annotation lookup.
			if (definition instanceof Validator && source != null && source.isAnnotationPresent(ValidatorScript.class)) {
				// As the other form scripts, it is injected into UIFragment.PWE.
				Resource res = resourceLoader.getResource("classpath:" + source.getAnnotation(ValidatorScript.class).value());
				// A missing resource stops the whole loop with an exception. Scripts injected
				// earlier in the same loop stay in the scripts list.
				if (!res.exists()) {
					throw new IllegalArgumentException(
							"Resource specified in @ValidatorScript annotation [" + res.getDescription() + "] does not exists");
				}
				// For example, @ValidatorScript("js/v.js") loads "classpath:js/v.js" here.
				scripts.add(webScripts.inject(UIFragment.PWE, res));
			}
		}
	}
}

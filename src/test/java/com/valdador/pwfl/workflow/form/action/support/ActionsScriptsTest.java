/*
 * Registers one action class in a fresh registry, lists it in a registration summary, and lets
 * ActionsScripts inject the scripts that its annotations name. Buttons names the FORM fragment
 * twice, and the test expects three entries. Broken names a script that is not on the class path,
 * so injection throws IllegalArgumentException.
 */
package com.valdador.pwfl.workflow.form.action.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsFormScript;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * The scripts of registered actions: one injection per distinct page part, and the form script; a
 * script that is not on the class path stops the injection.
 */
class ActionsScriptsTest {

	/**
	 * FORM appears twice but counts once. That gives FORM and HISTORY, plus the form script from
	 * the next line: the 3 entries the test expects.
	 */
	@ActionsScript(value = "pwfl.properties", fragments = { ActionUIFragment.FORM, ActionUIFragment.HISTORY, ActionUIFragment.FORM })
	@ActionsFormScript("pwfl.properties")
	static class Buttons {
	}

	/**
	 * The path that injection fails on.
	 */
	@ActionsScript(value = "h13/missing.js", fragments = ActionUIFragment.FORM)
	static class Broken {
	}

	@Test
	void injectsEachDistinctFragmentOnceAndFailsOnAMissingScript() {
		ActionsScripts scripts = scriptsFor(Buttons.class, "h13Buttons");
		// Reads the scripts field directly, which the shared package allows.
		assertEquals(3, scripts.scripts.size());
		scripts.removeAll();

		assertThrows(IllegalArgumentException.class, () -> scriptsFor(Broken.class, "h13Broken"));
	}

	/**
	 * Each call builds its own registry, its own WebScripts and a definition carrying only the
	 * given id, so the two cases share no state.
	 */
	private static ActionsScripts scriptsFor(Class<?> source, String id) {
		WorkflowComponentRegistryImpl registry = new WorkflowComponentRegistryImpl();
		ActionDefinition action = new ActionDefinition(new ComponentDefinition(id, null, null, null, List.of()));
		// The action has to be both registered with its class and listed in the summary before
		// injectScripts can find the class's annotations.
		registry.registerComponent(action, source);
		RegistrationSummary summary = new RegistrationSummary();
		summary.addRegisteredComponent(action);
		// DefaultResourceLoader resolves a path with no prefix as a class path resource.
		ActionsScripts scripts = new ActionsScripts(new DefaultResourceLoader(), registry, new WebScripts());
		scripts.injectScripts(summary);
		return scripts;
	}
}

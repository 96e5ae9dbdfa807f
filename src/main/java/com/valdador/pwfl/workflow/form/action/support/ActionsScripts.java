/*
 * Injects client scripts for newly registered components. For each component with a known source
 * class, it reads the @ActionsScript and @ActionsFormScript annotations, loads the named classpath
 * resources and injects them through WebScripts, recording each injection for later removal. For
 * action definitions, the @ActionsScript fragments are also stored on the definition. A missing
 * resource stops the process with IllegalArgumentException.
 */
package com.valdador.pwfl.workflow.form.action.support;

import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsFormScript;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;

import java.util.Arrays;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class ActionsScripts extends AbstractScripts {

    public ActionsScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry,
                          WebScripts webScripts) {
        super(resourceLoader, componentRegistry, webScripts);
    }

    @Override
    public void injectScripts(RegistrationSummary registrationSummary) {
        for (WorkflowComponent definition : registrationSummary.getRegisteredComponents()) {
            Class<?> source = componentRegistry.getComponentSourceClass(definition);
            // Components without a source class have no annotations to read, so they are skipped.
            if (source != null) {
                injectScripts(source, definition);
            }
        }
    }

    protected void injectScripts(Class<?> clazz, WorkflowComponent definition) {
        if (clazz.isAnnotationPresent(ActionsScript.class)) {
            ActionUIFragment[] uiFragment = injectActionsScript(clazz);
            // Only action definitions store the fragments; other components annotated with
            // @ActionsScript still get their script injected.
            if (definition instanceof ActionDefinition) {
                ((ActionDefinition) definition).setFragments(uiFragment);
            }
        }
        if (clazz.isAnnotationPresent(ActionsFormScript.class)) {
            injectActionsFormScript(clazz);
        }
    }

    private ActionUIFragment[] injectActionsScript(Class<?> clazz) {
        ActionsScript annotation = clazz.getAnnotation(ActionsScript.class);
        // The annotation value is a classpath-relative path, and the classpath: prefix makes the
        // loader resolve it there.
        Resource res = resourceLoader.getResource("classpath:" + annotation.value());
        if (res.exists()) {
            ActionUIFragment[] values = annotation.fragments();

            // The resource is injected once per distinct UI fragment: three fragments that map to
            // two distinct UI fragments give two injections, while all three fragments are still
            // returned.
            Arrays.stream(values)
                    .map(ActionUIFragment::getUiFragment)
                    .distinct()
                    .forEach(f -> scripts.add(webScripts.inject(f, res)));

            return values;
        } else {
            throw new IllegalArgumentException(
                    "Resource specified in @ActionsScript annotation [" +
                            res.getDescription() + "] does not exists");
        }
    }

    private void injectActionsFormScript(Class<?> clazz) {
        ActionsFormScript annotation = clazz.getAnnotation(ActionsFormScript.class);
        Resource res = resourceLoader.getResource("classpath:" + annotation.value());
        if (res.exists()) {
            // Form scripts are always injected into the PWE UI fragment.
            scripts.add(webScripts.inject(UIFragment.PWE, res));
        } else {
            throw new IllegalArgumentException(
                    "Resource specified in @ActionsFormScript annotation [" +
                            res.getDescription() + "] does not exists");
        }
    }
}

/*
 * Base for classes that inject client scripts for registered components. Subclasses implement
 * injectScripts and record each injection in the shared scripts list, and removeAll later removes
 * every recorded injection. All three constructor dependencies must be non-null.
 */
package com.valdador.pwfl.workflow.form.action.support;

import com.google.common.collect.Lists;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.web.ui.ScriptInjection;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.List;

import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;

public abstract class AbstractScripts {

    protected final WebScripts webScripts;

    protected final WorkflowComponentRegistry componentRegistry;

    protected final ResourceLoader resourceLoader;

    /**
     * Holds every injection a subclass makes; removeAll walks this list but leaves it unchanged.
     */
    protected List<ScriptInjection> scripts = Lists.newArrayList();

    public AbstractScripts(ResourceLoader resourceLoader, WorkflowComponentRegistry componentRegistry,
                           WebScripts webScripts) {
        Assert.notNull(resourceLoader, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(componentRegistry, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(webScripts, "[Assertion failed] - this argument is required; it must not be null");

        this.webScripts = webScripts;
        this.componentRegistry = componentRegistry;
        this.resourceLoader = resourceLoader;
    }

    public abstract void injectScripts(RegistrationSummary registrationSummary);

    /**
     * Asks each recorded injection to remove itself, in the order the injections were added.
     */
    public void removeAll() {
        for (ScriptInjection script : scripts) {
            script.remove();
        }
    }
}

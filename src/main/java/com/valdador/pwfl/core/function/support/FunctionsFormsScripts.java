/*
 * Registers client-side scripts declared by function source classes with the web UI and keeps the
 * resulting injections so they can be undone together. injectScripts takes the multimap of
 * functions grouped by their source class. It visits each distinct class once, and for classes
 * that carry FunctionsFormScript it resolves the named classpath resource and injects it into the
 * PWE fragment. removeAll reverses every injection recorded since construction.
 */
package com.valdador.pwfl.core.function.support;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.web.ui.ScriptInjection;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;
import com.valdador.pwfl.workflow.form.function.annotation.FunctionsFormScript;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;

@SuppressWarnings("rawtypes")
public class FunctionsFormsScripts {

    private static final Logger log = LoggerFactory.getLogger(FunctionsFormsScripts.class);

    private final WebScripts webScripts;
    private final ResourceLoader resourceLoader;
    /**
     * Every successful injection is appended here, and removeAll walks this list, so it must hold
     * each handle that is to be undone.
     */
    private final List<ScriptInjection> scripts = Lists.newArrayList();

    public FunctionsFormsScripts(ResourceLoader resourceLoader, WebScripts webScripts) {
        Assert.notNull(resourceLoader, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(webScripts, "[Assertion failed] - this argument is required; it must not be null");
        this.resourceLoader = resourceLoader;
        this.webScripts = webScripts;
    }

    public void injectScripts(Multimap<Class<?>, Function> functions) {
        // Iterates the key set, so a class that supplies several functions is processed once per
        // call, not once per function.
        for (Class<?> source : functions.keySet()) {
            injectScripts(source);
        }
    }

    private void injectScripts(Class<?> clazz) {
        if (clazz.isAnnotationPresent(FunctionsFormScript.class)) {
            FunctionsFormScript script = clazz.getAnnotation(FunctionsFormScript.class);
            // The annotation value is treated as a classpath-relative path: a value of
            // "forms/x.js" resolves to "classpath:forms/x.js".
            Resource resource = resourceLoader.getResource("classpath:" + script.value());
            // A missing resource stops the loop with an exception, so classes later in the key set
            // are skipped in that call, while injections already made stay recorded for removeAll.
            if (!resource.exists()) {
                throw new IllegalArgumentException("Resource specified in @FunctionsFormScript annotation ["
                        + resource.getDescription() + "] on class " + clazz.getName() + " does not exists");
            }
            scripts.add(webScripts.inject(UIFragment.PWE, resource));
            log.info("Dynamic form for class " + clazz.getCanonicalName() + " has been loaded into PWE.");
        }
    }

    public void removeAll() {
        // Undoes injections in the order they were made.
        for (ScriptInjection injection : scripts) {
            injection.remove();
        }
    }
}

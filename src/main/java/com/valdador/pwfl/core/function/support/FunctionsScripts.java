/*
 * Adds the browser script named by @FunctionsScript on each class that owns registered functions
 * to the form fragment of the web UI. It fails fast when a named script is not on the classpath.
 */
package com.valdador.pwfl.core.function.support;

import com.google.common.collect.Multimap;
import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;
import com.valdador.pwfl.web.ui.UIFragment;
import com.valdador.pwfl.web.ui.WebScripts;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Injects into the forms the browser script that a {@link FunctionsScript} names for each class of
 * registered functions.
 */
public class FunctionsScripts {

	private final ResourceLoader resourceLoader;
	private final WebScripts webScripts;

	public FunctionsScripts(ResourceLoader resourceLoader, WebScripts webScripts) {
		this.resourceLoader = resourceLoader;
		this.webScripts = webScripts;
	}

	/**
	 * Each class key is visited once, however many functions it maps to, and classes without the
	 * annotation add nothing. A missing resource throws at once, so the scripts of classes visited
	 * earlier stay injected.
	 */
	public void injectScripts(Multimap<Class<?>, Function> functions) {
		for (Class<?> clazz : functions.keySet()) {
			FunctionsScript script = clazz.getAnnotation(FunctionsScript.class);
			if (script != null) {
				Resource resource = resourceLoader.getResource("classpath:" + script.value());
				if (!resource.exists()) {
					throw new IllegalArgumentException("Resource specified in @FunctionsScript annotation ["
							+ resource.getDescription() + "] on class " + clazz.getName() + " does not exists");
				}
				webScripts.inject(UIFragment.FORM, resource);
			}
		}
	}
}

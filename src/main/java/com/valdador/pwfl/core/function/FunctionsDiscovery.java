/*
 * Only binds the annotated-component discovery to the Functions annotation and the given Spring
 * context; the search itself lives in the superclass.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.core.function.annotation.Functions;

import org.springframework.context.ApplicationContext;

/**
 * Finds the classes marked {@link Functions}.
 */
public class FunctionsDiscovery extends AnnotatedComponentDiscovery {

	public FunctionsDiscovery(ApplicationContext context) {
		super(context, Functions.class);
	}
}

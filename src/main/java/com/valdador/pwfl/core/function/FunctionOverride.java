/*
 * Describes one callable form of a Function: its signature as Types, how it may be called and how
 * it is documented. getFunction leads back to the function that owns it.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Type;

import java.util.List;

/**
 * One override of a function: its parameters, return type and description.
 */
public interface FunctionOverride {

	String getName();

	String getDescription();

	String getDeprecationDescription();

	Type<?>[] getParameterTypes();

	Type<?> getReturnType();

	Function getFunction();

	boolean isContext();

	Function.FunctionAccessibility getAccessibility();

	List<ParameterDefinition<?>> getParameters();

	boolean isDeprecated();

	String getReplacement();
}

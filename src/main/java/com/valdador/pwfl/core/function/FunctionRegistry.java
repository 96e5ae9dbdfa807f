package com.valdador.pwfl.core.function;

import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.support.InstanceFactory;

import java.util.List;

/**
 * Holds the workflow functions by name.
 */
public interface FunctionRegistry {

	/**
	 * Registers the functions of the classes that the discovery finds, each class made by the
	 * factory; returns them by class.
	 */
	Multimap<Class<?>, Function> registerFunctions(ComponentDiscovery strategy, InstanceFactory instanceFactory);

	void unregisterFunction(Function function);

	List<Function> getFunctions();

	Function getFunction(String name) throws FunctionNotFoundException;
}

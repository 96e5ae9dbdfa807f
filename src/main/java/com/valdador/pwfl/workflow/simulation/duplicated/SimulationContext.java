package com.valdador.pwfl.workflow.simulation.duplicated;

import com.valdador.pwfl.core.function.FunctionRegistry;

/**
 * The beans of a simulation that its caller reaches: a bean of the simulation's own Spring context
 * (shark-simulation/spring/simulation-context.xml).
 */
public class SimulationContext {

	private final FunctionRegistry functionRegistry;

	public SimulationContext(FunctionRegistry functionRegistry) {
		this.functionRegistry = functionRegistry;
	}

	public FunctionRegistry getFunctionRegistry() {
		return functionRegistry;
	}
}

package com.valdador.pwfl.workflow.simulation.delegated;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * A running simulation, seen from the program's own class loader: the simulation's classes stand
 * in another loader, so calls reach them through invoke.
 */
public interface SimulationProxy extends MethodInterceptor {

	String getId();

	String getCreatedByUserName();

	Object getContext();

	void close();
}

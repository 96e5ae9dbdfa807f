package com.valdador.pwfl.workflow.simulation.delegated;

/**
 * A running simulation, seen from the program's own class loader: the simulation's classes stand
 * in another loader, so this type, of the delegated package, is what both sides share.
 */
public interface SimulationProxy {

	String getId();

	String getCreatedByUserName();

	Object getContext();

	void close();
}

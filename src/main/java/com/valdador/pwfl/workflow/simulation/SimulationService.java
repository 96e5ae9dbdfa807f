package com.valdador.pwfl.workflow.simulation;

import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;

import java.util.Optional;

/**
 * Opens a simulation of the workflow for the current user (its own engine, database and classes),
 * finds the open ones and closes them all.
 */
public interface SimulationService {

	SimulationProxy createSimulation();

	Optional<SimulationProxy> findActiveById(String id);

	Optional<SimulationProxy> findActiveByUserName(String userName);

	void closeAll();
}

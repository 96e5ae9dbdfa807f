package com.valdador.pwfl.workflow.simulation.duplicated;

import com.valdador.pwfl.workflow.simulation.delegated.SimulationClassLoader;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;

/**
 * Tells whether the running code is a simulation's copy: the simulation's class loader defines its
 * own copy of this class.
 */
public final class SimulationUtils {

	private SimulationUtils() {
	}

	public static boolean isInSimulation() {
		return SimulationUtils.class.getClassLoader() instanceof SimulationClassLoader;
	}

	public static void assertIsInSimulation() {
		if (!isInSimulation()) {
			throw new SimulationException("This code runs only inside a shark simulation");
		}
	}
}

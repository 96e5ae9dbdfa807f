package com.valdador.pwfl.workflow.simulation.delegated;

/**
 * The class loader of a simulation; a class that it loaded runs inside that simulation.
 */
public interface SimulationClassLoader {
}

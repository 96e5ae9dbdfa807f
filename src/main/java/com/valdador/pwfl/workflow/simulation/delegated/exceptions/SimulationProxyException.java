package com.valdador.pwfl.workflow.simulation.delegated.exceptions;

/**
 * A simulation could not be created or reached.
 */
public class SimulationProxyException extends RuntimeException {

	public SimulationProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.valdador.pwfl.workflow.simulation.duplicated.exception;

/**
 * A simulation failed to start, run or stop.
 */
public class SimulationException extends RuntimeException {

	public SimulationException(String message) {
		super(message);
	}

	public SimulationException(String message, Throwable cause) {
		super(message, cause);
	}
}

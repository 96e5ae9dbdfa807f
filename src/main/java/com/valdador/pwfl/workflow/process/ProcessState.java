package com.valdador.pwfl.workflow.process;

/**
 * States of a process, each bound to the engine's dotted state name.
 */
public enum ProcessState {

	NOT_STARTED("open.not_running.not_started"),
	RUNNING("open.running"),
	SUSPENDED("open.not_running.suspended"),
	COMPLETED("closed.completed"),
	TERMINATED("closed.terminated"),
	ABORTED("closed.aborted");

	private final String sharkState;

	ProcessState(String sharkState) {
		this.sharkState = sharkState;
	}

	public String getSharkState() {
		return sharkState;
	}

	/**
	 * Maps the engine's state name to its ProcessState; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static ProcessState getState(String state) {
		for (ProcessState s : values()) {
			if (s.sharkState.equals(state)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Nie obs\u0142ugiwany stan: " + state);
	}

	public static boolean isOpen(ProcessState state) {
		return state != null && state.sharkState.startsWith("open");
	}
}

package com.valdador.pwfl.workflow.activity;

/**
 * States of an activity, each bound to the engine's dotted state name.
 */
public enum ActivityState {

	NOT_STARTED("open.not_running.not_started"),
	RUNNING("open.running"),
	SUSPENDED("open.not_running.suspended"),
	COMPLETED("closed.completed"),
	TERMINATED("closed.terminated"),
	ABORTED("closed.aborted");

	private final String sharkState;

	ActivityState(String sharkState) {
		this.sharkState = sharkState;
	}

	public String getSharkState() {
		return sharkState;
	}

	/**
	 * Maps the engine's state name to its ActivityState; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static ActivityState getState(String state) {
		for (ActivityState s : values()) {
			if (s.sharkState.equals(state)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Nie obs\u0142ugiwany stan: " + state);
	}

	public static boolean isOpen(ActivityState state) {
		return state != null && state.sharkState.startsWith("open");
	}
}

package com.valdador.pwfl.workflow;

/**
 * The context of the acceptance of an activity, on the thread that runs it.
 */
public class AcceptanceContext extends WorkflowContext {

	private static final ThreadLocal<AcceptanceContext> CURRENT = new ThreadLocal<>();

	private AcceptanceContext(String processId, String activityId) {
		super(processId, activityId);
	}

	public static AcceptanceContext current() {
		return current(CURRENT, AcceptanceContext.class);
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}

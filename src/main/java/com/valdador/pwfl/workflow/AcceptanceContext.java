package com.valdador.pwfl.workflow;

import lombok.Getter;

/**
 * The context of the acceptance of an activity, on the thread that runs it: with the name of the
 * action that accepts it.
 */
@Getter
public class AcceptanceContext extends WorkflowContext {

	private static final ThreadLocal<AcceptanceContext> CURRENT = new ThreadLocal<>();

	private final String actionName;

	private AcceptanceContext(String processId, String activityId, String actionName) {
		super(processId, activityId);
		this.actionName = actionName;
	}

	public static AcceptanceContext activate(String processId, String activityId, String actionName) {
		AcceptanceContext context = new AcceptanceContext(processId, activityId, actionName);
		CURRENT.set(context);
		return context;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public static AcceptanceContext current() {
		return current(CURRENT, AcceptanceContext.class);
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}

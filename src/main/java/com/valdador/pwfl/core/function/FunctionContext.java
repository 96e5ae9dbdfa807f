package com.valdador.pwfl.core.function;

import com.valdador.pwfl.workflow.WorkflowContext;

/**
 * The context of a function's call, on the thread that runs it.
 */
public class FunctionContext extends WorkflowContext {

	private static final ThreadLocal<FunctionContext> CURRENT = new ThreadLocal<>();

	private FunctionContext(String processId, String activityId) {
		super(processId, activityId);
	}

	public static FunctionContext current() {
		return current(CURRENT, FunctionContext.class);
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}

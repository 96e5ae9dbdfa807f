package com.valdador.pwfl.workflow;

import lombok.Getter;

/**
 * What a piece of the workflow runs in, for the length of one call on one thread: its process and
 * activity, and whether the function calls made in it are logged (from enableLogging() on).
 */
@Getter
public abstract class WorkflowContext {

	private final String processId;
	private final String activityId;
	private boolean enableLog;

	protected WorkflowContext(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
	}

	public void enableLogging() {
		this.enableLog = true;
	}

	protected static <C extends WorkflowContext> C current(ThreadLocal<C> holder, Class<C> type) {
		C context = holder.get();
		if (context == null) {
			throw new IllegalStateException(type.getSimpleName() + " is not active");
		}
		return context;
	}
}

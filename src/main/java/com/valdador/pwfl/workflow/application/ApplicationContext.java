/*
 * Holds one ApplicationContext per thread: activate creates and binds it, current reads it, and
 * deactivate unbinds it, so activate and deactivate must be paired on the same thread.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.workflow.WorkflowContext;

/**
 * The context of an application (tool) of an activity, on the thread that runs it.
 */
public class ApplicationContext extends WorkflowContext {

	private static final ThreadLocal<ApplicationContext> CURRENT = new ThreadLocal<>();

	private ApplicationContext(String processId, String activityId) {
		super(processId, activityId);
	}

	public static ApplicationContext current() {
		return current(CURRENT, ApplicationContext.class);
	}

	public static ApplicationContext activate(String processId, String activityId) {
		ApplicationContext context = new ApplicationContext(processId, activityId);
		CURRENT.set(context);
		return context;
	}

	public static void deactivate() {
		// Removing the value, rather than setting null, drops the thread's entry entirely, which
		// matters on pooled threads.
		CURRENT.remove();
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}

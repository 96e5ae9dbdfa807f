package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.WorkflowContext;

/**
 * The context of the validation of a form, on the thread that runs it.
 */
public class ValidationContext extends WorkflowContext {

	private static final ThreadLocal<ValidationContext> CURRENT = new ThreadLocal<>();

	private ValidationContext(String processId, String activityId) {
		super(processId, activityId);
	}

	public static ValidationContext current() {
		return current(CURRENT, ValidationContext.class);
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}

package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;
import com.valdador.pwfl.workflow.form.validator.error.DefinedError;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import lombok.Getter;
import lombok.Setter;

/**
 * The context of the validation of a form, on the thread that runs it: the action taken, the
 * errors collected so far, and the error and confirmation texts of the validator that runs.
 */
@Getter
public class ValidationContext extends WorkflowContext {

	private static final ThreadLocal<ValidationContext> CURRENT = new ThreadLocal<>();

	private final String actionName;
	private final ValidationErrors validationErrors;
	@Setter
	private DefinedError error;
	@Setter
	private DefinedConfirmation confirmation;

	private ValidationContext(String processId, String activityId, String actionName, ValidationErrors validationErrors) {
		super(processId, activityId);
		this.actionName = actionName;
		this.validationErrors = validationErrors;
	}

	public static ValidationContext activate(String processId, String activityId, String actionName, ValidationErrors validationErrors) {
		ValidationContext context = new ValidationContext(processId, activityId, actionName, validationErrors);
		CURRENT.set(context);
		return context;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public static ValidationContext current() {
		return current(CURRENT, ValidationContext.class);
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}

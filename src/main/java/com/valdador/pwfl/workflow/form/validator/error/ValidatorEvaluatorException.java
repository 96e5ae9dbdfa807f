package com.valdador.pwfl.workflow.form.validator.error;

/**
 * A validator failed while it ran.
 */
public class ValidatorEvaluatorException extends RuntimeException {

	public ValidatorEvaluatorException(Throwable cause) {
		super(cause);
	}
}

package com.valdador.pwfl.workflow.form.validator.error;

import lombok.Getter;

/**
 * An activity was not accepted: its validators found errors, asked for a confirmation or invoked a
 * callback validator.
 */
@Getter
public class ValidationException extends RuntimeException {

	private final ValidationErrors errors;

	public ValidationException(ValidationErrors errors) {
		super(String.valueOf(errors.getErrorsByValidator().values()));
		this.errors = errors;
	}
}

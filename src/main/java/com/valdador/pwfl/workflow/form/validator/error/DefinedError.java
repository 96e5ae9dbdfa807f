package com.valdador.pwfl.workflow.form.validator.error;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The error text of a validator, evaluated from its declaration.
 */
@Getter
@AllArgsConstructor
public class DefinedError {

	private final String message;
}

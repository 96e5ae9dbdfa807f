package com.valdador.pwfl.workflow.form.validator.error;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The confirmation that a validator asks for: its message and title, evaluated from its
 * declaration.
 */
@Getter
@AllArgsConstructor
public class DefinedConfirmation {

	private final String message;
	private final String title;
}

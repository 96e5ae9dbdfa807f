package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a form validator found wrong: messages for the whole form, and messages for a field of the
 * form or for a cell (table, row, column) of a variable set, and the questions the user must
 * confirm. The form passes while no error is added.
 */
@Getter
public class ValidationErrors {

	private final List<String> globalErrors = new ArrayList<>();
	private final List<FieldError> fieldErrors = new ArrayList<>();
	private final List<String> confirmations = new ArrayList<>();

	public void addGlobalError(String message) {
		globalErrors.add(message);
	}

	public void addFormFieldError(String fieldId, String message) {
		fieldErrors.add(new FieldError(null, null, fieldId, message));
	}

	public void addVariableSetFieldError(int variableSet, int row, String columnId, String message) {
		fieldErrors.add(new FieldError(variableSet, row, columnId, message));
	}

	/** A cell's message, the variable set given by its id. */
	public void addVariableSetFieldError(String variableSetId, int row, String columnId, String message) {
		fieldErrors.add(new FieldError(variableSetId, row, columnId, message));
	}

	/** A question that the user must confirm before the form is sent on; it is no error. */
	public void addConfirmation(String message) {
		confirmations.add(message);
	}

	public boolean hasErrors() {
		return !globalErrors.isEmpty() || !fieldErrors.isEmpty();
	}

	/** A field's message; the variable set (its number or id) and row are null for a field of the form itself. */
	@Getter
	@AllArgsConstructor
	public static class FieldError {
		private final Object variableSet;
		private final Integer row;
		private final String fieldId;
		private final String message;
	}
}

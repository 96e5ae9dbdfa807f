package com.valdador.pwfl.workflow.form.validator.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * The errors that the validators of a form found, each kept under the validator that was running
 * when it was added (or under none), the confirmations asked for, and the callback validators that
 * were invoked.
 */
@Getter
public class ValidationErrors {

	private final Map<String, List<String>> errorsByValidator = new LinkedHashMap<>();
	private final List<DefinedConfirmation> confirmations = new ArrayList<>();
	private final Set<String> invokedCallbackValidators = new LinkedHashSet<>();
	private String currentValidator;

	public void setCurrentValidator(String validatorId) {
		this.currentValidator = validatorId;
	}

	public void removeCurrentValidator() {
		this.currentValidator = null;
	}

	public void add(String message) {
		errorsByValidator.computeIfAbsent(currentValidator, id -> new ArrayList<>()).add(message);
	}

	public boolean areEmpty() {
		return errorsByValidator.isEmpty();
	}

	public boolean hasConfirmations() {
		return !confirmations.isEmpty();
	}
}

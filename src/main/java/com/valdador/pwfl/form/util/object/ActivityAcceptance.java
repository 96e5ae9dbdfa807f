package com.valdador.pwfl.form.util.object;

import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * What came of the acceptance of an activity's form: whether it was accepted, else the errors that its
 * validators found, the confirmations that they ask for and the callback validators that they invoked.
 */
@Getter
@Setter
public class ActivityAcceptance {

	private boolean accepted;
	private final List<String> errors = new ArrayList<>();
	private final List<DefinedConfirmation> confirmations = new ArrayList<>();
	private final Set<String> invokedCallbackValidators = new LinkedHashSet<>();
}

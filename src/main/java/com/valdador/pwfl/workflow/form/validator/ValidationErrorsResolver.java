package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Runs the form validators that an activity declares for the action taken.
 */
public interface ValidationErrorsResolver {

	ValidationErrors validate(SharkTransaction sharkTransaction, ValidationMetadata validationInfo);
}

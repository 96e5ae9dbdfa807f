/*
 * Runs a form validator for an activity's context map, either from its plain declaration or from a
 * declaration paired with its position.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.declaration.IndexedValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;

/**
 * Runs one declared form validator in the current validation context.
 */
public interface ValidatorEvaluator {

	void call(ValidatorDeclaration declaration, ActivityContextMap contextMap);

	/**
	 * The index travels with the declaration for validators that belong to an action's numbered
	 * list.
	 */
	void call(IndexedValidatorDeclaration indexedValidatorDeclaration, ActivityContextMap contextMap);
}

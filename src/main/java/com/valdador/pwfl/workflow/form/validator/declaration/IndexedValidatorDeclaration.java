package com.valdador.pwfl.workflow.form.validator.declaration;

/**
 * A validator declaration with its number among the validators of the same action (from 1), or
 * null when it is not part of such a list.
 */
public record IndexedValidatorDeclaration(ValidatorDeclaration validatorDeclaration, Integer index) {
}

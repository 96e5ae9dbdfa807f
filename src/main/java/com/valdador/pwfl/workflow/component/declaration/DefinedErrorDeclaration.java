package com.valdador.pwfl.workflow.component.declaration;

import lombok.Getter;

/**
 * The declared error message of a form component, a declared parameter.
 */
@Getter
public class DefinedErrorDeclaration {

	private final ParameterDeclaration errorDeclaration;

	public DefinedErrorDeclaration(ParameterDeclaration errorDeclaration) {
		this.errorDeclaration = errorDeclaration;
	}

	/**
	 * No error message: an empty one.
	 */
	public static DefinedErrorDeclaration empty() {
		return new DefinedErrorDeclaration(DefinedConfirmationDeclaration.emptyText());
	}
}

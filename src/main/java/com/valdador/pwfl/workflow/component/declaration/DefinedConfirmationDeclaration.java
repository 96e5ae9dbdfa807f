package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Types;

import lombok.Getter;

/**
 * The declared confirmation of a form component: its title and message, each a declared parameter.
 */
@Getter
public class DefinedConfirmationDeclaration {

	private final ParameterDeclaration titleDeclaration;
	private final ParameterDeclaration messageDeclaration;

	public DefinedConfirmationDeclaration(ParameterDeclaration titleDeclaration, ParameterDeclaration messageDeclaration) {
		this.titleDeclaration = titleDeclaration;
		this.messageDeclaration = messageDeclaration;
	}

	/**
	 * No confirmation: an empty title and message.
	 */
	public static DefinedConfirmationDeclaration empty() {
		return new DefinedConfirmationDeclaration(emptyText(), emptyText());
	}

	static ParameterDeclaration emptyText() {
		return new SingleParameterDeclaration(new ParameterValue(Types.STRING, ""));
	}
}

package com.valdador.pwfl.workflow.form.datachooser.declaration;

import lombok.Getter;

/**
 * A column of a data chooser mapped to a variable: the mapping's id, the column's name, the variable,
 * whether the column is hidden and whether the variable's value is checked against the chooser.
 */
@Getter
public class MappingDeclaration {

	private final String id;

	private final String name;

	private final String variable;

	private final boolean hidden;

	private final boolean verify;

	public MappingDeclaration(String id, String name, String variable, boolean hidden, boolean verify) {
		this.id = id;
		this.name = name;
		this.variable = variable;
		this.hidden = hidden;
		this.verify = verify;
	}
}

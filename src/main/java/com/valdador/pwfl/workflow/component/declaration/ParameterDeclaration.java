package com.valdador.pwfl.workflow.component.declaration;

/**
 * A component parameter as declared in a process: one value, or an array of values.
 */
public interface ParameterDeclaration {

	boolean isArray();

	/**
	 * The ParameterValue, or for an array the list of them.
	 */
	Object getValue();

	void addValue(ParameterValue value);
}

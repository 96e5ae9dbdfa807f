package com.valdador.pwfl.workflow.variable.type;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process variable's form type together with whether it holds an array.
 */
@AllArgsConstructor
@Getter
public class ExtendedVariableType {

	private VariableType variableType;
	private boolean array;
}

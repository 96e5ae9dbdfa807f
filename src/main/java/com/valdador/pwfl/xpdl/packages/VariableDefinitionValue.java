package com.valdador.pwfl.xpdl.packages;

import com.valdador.pwfl.workflow.variable.type.VariableType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A variable that a process definition declares: its id, its type and whether it holds an array.
 */
@Getter
@AllArgsConstructor
public class VariableDefinitionValue {
	private final String id;
	private final VariableType type;
	private final boolean array;
}

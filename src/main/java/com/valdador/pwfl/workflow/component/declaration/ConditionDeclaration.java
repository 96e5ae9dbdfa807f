package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Type;

/**
 * The condition under which a component runs: a function call whose result decides.
 */
public class ConditionDeclaration extends ParameterValue {

	public ConditionDeclaration(Type<?> type, FunctionDeclaration function) {
		super(type, function);
	}
}

package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A function call declared in a process: the function's name, its arguments, and the parameter
 * types that pick one of its overrides.
 */
@Getter
public class FunctionDeclaration {

	private final String name;
	private final List<ParameterDeclaration> parameters = new ArrayList<>();
	private final List<Type<?>> parameterTypes = new ArrayList<>();

	public FunctionDeclaration(String name) {
		this.name = name;
	}

	public void addParameter(ParameterDeclaration parameter) {
		parameters.add(parameter);
	}

	public void addParameterTypes(Type<?> type) {
		parameterTypes.add(type);
	}
}

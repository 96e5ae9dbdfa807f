package com.valdador.pwfl.workflow.component.declaration;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A component as a process declares it: the component's id, the condition under which it runs,
 * whether it is switched off, and the declared values of its parameters by parameter id.
 */
@Getter
public class ComponentDeclaration {

	private final String id;
	@Setter
	private ConditionDeclaration condition;
	private final boolean inactive;
	@Setter
	private Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();

	public ComponentDeclaration(String id) {
		this(id, null, false);
	}

	public ComponentDeclaration(String id, boolean inactive) {
		this(id, null, inactive);
	}

	public ComponentDeclaration(String id, ConditionDeclaration condition) {
		this(id, condition, false);
	}

	public ComponentDeclaration(String id, ConditionDeclaration condition, boolean inactive) {
		this.id = id;
		this.condition = condition;
		this.inactive = inactive;
	}

	public ParameterDeclaration getParameter(String id) {
		return parameters.get(id);
	}

	/**
	 * Declares the parameter's value anew.
	 */
	public void changeParameter(String id, ParameterDeclaration parameter) {
		parameters.put(id, parameter);
	}
}

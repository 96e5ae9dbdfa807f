/*
 * Formal parameters that may be changed, each pairing an external id with its variable type.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.beans.ConstructorProperties;
import java.util.Optional;
import java.util.stream.Stream;

public enum MutableFormalParameter {

	INITIATOR("Initiator", VariableType.STRING);
	
	private String id;
	private VariableType type;
	
	/**
	 * Scans the constants in declaration order and returns the first whose id equals the argument.
	 * An unknown or null id gives an empty Optional, because equals(null) is false.
	 */
	public static Optional<MutableFormalParameter> fromId(String id) {
		return Stream.of(values())
				.filter(val -> val.id.equals(id))
				.findFirst();
	}
	
	@ConstructorProperties({ "id", "type" })
	private MutableFormalParameter(String id, VariableType type) {
		this.id = id;
		this.type = type;
	}

	public VariableType getType() {
		return type;
	}
}

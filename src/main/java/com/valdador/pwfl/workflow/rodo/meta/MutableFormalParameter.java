/*
 * Enumerates formal parameters that are identified by a string id, each paired with its variable
 * type, and looks them up by id.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.beans.ConstructorProperties;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;

public enum MutableFormalParameter {
	INITIATOR("Initiator", VariableType.STRING);

	@Getter
	private VariableType type;
	private String id;

	@ConstructorProperties({"id", "type"})
	MutableFormalParameter(String id, VariableType type) {
		this.id = id;
		this.type = type;
	}

	/**
	 * Compares each constant's id with the argument and returns the first match. It returns an
	 * empty Optional when nothing matches, which includes a null id.
	 */
	public static Optional<MutableFormalParameter> fromId(String id) {
		return Stream.of(values())
			.filter(val -> val.id.equals((id)))
			.findFirst();
	}
}

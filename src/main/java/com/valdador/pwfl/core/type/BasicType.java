/*
 * Holds a type name and Java class and reads values through Types.convert. In JSON it keeps
 * numbers and booleans as they are and writes everything else as its text.
 */
package com.valdador.pwfl.core.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.support.JsonSerializable;

/**
 * A single value type: strings, numbers, booleans and dates.
 */
public class BasicType<T> implements Type<T>, JsonSerializable<T> {

	private final String name;
	private final Class<T> javaType;

	BasicType(String name, Class<T> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Class<T> javaType() {
		return javaType;
	}

	@Override
	public T read(Object value) {
		return Types.convert(value, javaType);
	}

	@Override
	public Object serializeJson(Object value) {
		return value == null || value instanceof Number || value instanceof Boolean ? value : value.toString();
	}

	@Override
	public T deserializeJson(JsonNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		// Numbers go in as Number so convert narrows them: a 3.0 node read as integer gives 3L.
		if (node.isNumber()) {
			return read(node.numberValue());
		}
		return read(node.isBoolean() ? node.booleanValue() : node.asText());
	}

	@Override
	public String toString() {
		return name;
	}
}

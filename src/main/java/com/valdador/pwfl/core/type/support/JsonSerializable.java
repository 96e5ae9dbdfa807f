package com.valdador.pwfl.core.type.support;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A type whose values are written to and read from component declarations in JSON.
 */
public interface JsonSerializable<T> {

	Object serializeJson(Object value);

	T deserializeJson(JsonNode node);
}

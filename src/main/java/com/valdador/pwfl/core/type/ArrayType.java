/*
 * Converts values to typed arrays by reading each element through the element type, and writes and
 * reads them as JSON lists the same way. Both JSON directions end in read, so a single value, a
 * collection or an array each becomes a new array of the element class.
 */
package com.valdador.pwfl.core.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An array of values of one element type; its name is the element's name with "[]".
 */
public class ArrayType<T> implements Type<T[]>, JsonSerializable<T[]> {

	private final Type<T> elementType;
	private final Class<T[]> javaType;

	@SuppressWarnings("unchecked")
	ArrayType(Type<T> elementType) {
		this.elementType = elementType;
		// The array class comes from a zero-length array of the element class, e.g. Long gives
		// Long[].class.
		this.javaType = (Class<T[]>) Array.newInstance(elementType.javaType(), 0).getClass();
	}

	public Type<T> getElementType() {
		return elementType;
	}

	@Override
	public String name() {
		return elementType.name() + "[]";
	}

	@Override
	public Class<T[]> javaType() {
		return javaType;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T[] read(Object value) {
		if (value == null) {
			return null;
		}
		// A lone value becomes a one-element array, so read("5") on the integer array type gives
		// [5L]. An empty collection gives an empty array.
		List<Object> values = new ArrayList<>();
		if (value instanceof Collection) {
			values.addAll((Collection<?>) value);
		} else if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else {
			values.add(value);
		}
		T[] array = (T[]) Array.newInstance(elementType.javaType(), values.size());
		for (int i = 0; i < array.length; i++) {
			array[i] = elementType.read(values.get(i));
		}
		return array;
	}

	@Override
	public Object serializeJson(Object value) {
		// If the element type has no JSON form, the whole array serializes as null.
		if (value == null || !(elementType instanceof JsonSerializable)) {
			return null;
		}
		T[] array = read(value);
		List<Object> values = new ArrayList<>();
		for (T element : array) {
			values.add(((JsonSerializable<?>) elementType).serializeJson(element));
		}
		return values;
	}

	@Override
	public T[] deserializeJson(JsonNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		List<Object> values = new ArrayList<>();
		// A scalar node counts as a one-element array, and element types without a JSON form take
		// each node's text.
		for (JsonNode element : node.isArray() ? node : List.of(node)) {
			values.add(elementType instanceof JsonSerializable ? ((JsonSerializable<?>) elementType).deserializeJson(element) : element.asText());
		}
		return read(values);
	}

	@Override
	public String toString() {
		return name();
	}
}

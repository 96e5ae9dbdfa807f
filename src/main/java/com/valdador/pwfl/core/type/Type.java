package com.valdador.pwfl.core.type;

/**
 * A value type of the workflow: variables, component parameters and function arguments carry
 * one. {@link Types} holds every type by its name.
 */
public interface Type<T> {

	/**
	 * The name the type is stored and looked up under, e.g. "string" or "integer[]".
	 */
	String name();

	/**
	 * The Java class of this type's values.
	 */
	Class<T> javaType();

	default boolean isInstance(Object value) {
		return javaType().isInstance(value);
	}

	/**
	 * Converts a value (its text, a number, a date, or for arrays an array of such) to this type;
	 * null stays null.
	 */
	T read(Object value);

	/**
	 * Reads a value's text as this type.
	 */
	default T convert(String value) {
		return read(value);
	}

	/**
	 * Reads a value as this type, then converts it to the given class.
	 */
	default <V> V readAs(Object value, Class<V> target) {
		return Types.convert(read(value), target);
	}
}

package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

/**
 * A process variable (a data field or formal parameter) with its typed value.
 */
public interface Variable {

	String getId();

	String getName();

	Type<?> getType();

	boolean isArray();

	<T> T getValue();

	void setValue(Object value);

	/**
	 * The value in the form of the variable's XPDL basic type, as the engine stores it.
	 */
	Object getValueAsBasicType();
}

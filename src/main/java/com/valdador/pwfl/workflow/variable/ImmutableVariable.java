package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

/**
 * A variable whose value cannot be set: an IN formal parameter, or any variable that was asked for
 * as read-only.
 */
public class ImmutableVariable extends VariableImpl {

	public ImmutableVariable(String id, String name, Type<?> type, Type<?> basicType, Object value) {
		super(id, name, type, basicType, value);
	}

	@Override
	public void setValue(Object value) {
		throw new UnsupportedOperationException("Variable [" + getId() + "] is immutable");
	}
}

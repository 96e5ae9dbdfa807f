package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Type;

import lombok.Getter;
import lombok.Setter;

/**
 * A value declared for a component's parameter: its type and value (a constant, a variable id or a
 * function call), and whether it stands for a table's whole column.
 */
@Getter
@Setter
public class ParameterValue {

	private Type<?> type;
	private Object value;
	private Boolean wholeColumn;

	public ParameterValue(Type<?> type, Object value) {
		this(type, value, false);
	}

	public ParameterValue(Type<?> type, Object value, Boolean wholeColumn) {
		this.type = type;
		this.value = value;
		this.wholeColumn = wholeColumn;
	}
}

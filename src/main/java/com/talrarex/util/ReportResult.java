package com.talrarex.util;

import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a report's result: each variable's name, the name that the report shows for it, its
 * value, its value as shown, and its type where the process definition gives one.
 */
public class ReportResult {

	private final List<Variable> variables = new ArrayList<>();

	public void addVariable(String name, String viewName, Object value, String displayValue) {
		addVariable(name, viewName, value, displayValue, null);
	}

	public void addVariable(String name, String viewName, Object value, String displayValue, Type<?> type) {
		variables.add(new Variable(name, viewName, value, displayValue, type));
	}

	public List<Variable> getVariables() {
		return variables;
	}

	public static class Variable {
		private final String name;
		private final String viewName;
		private final Object value;
		private final String displayValue;
		private final Type<?> type;

		Variable(String name, String viewName, Object value, String displayValue, Type<?> type) {
			this.name = name;
			this.viewName = viewName;
			this.value = value;
			this.displayValue = displayValue;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getViewName() {
			return viewName;
		}

		public Object getValue() {
			return value;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public Type<?> getType() {
			return type;
		}
	}
}

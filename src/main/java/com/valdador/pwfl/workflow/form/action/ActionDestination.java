package com.valdador.pwfl.workflow.form.action;

import java.util.Arrays;

import lombok.Getter;

/**
 * Where an action can be put on an activity's page: on the form, on a form button or on a button of
 * a data table.
 */
@Getter
public class ActionDestination {

	public enum Type {
		FORM("form"), BUTTON("button"), DT_BUTTON("dtButton");

		private final String type;

		Type(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		/**
		 * The destination type of a declaration's "type" text.
		 */
		public static Type forType(String type) {
			return Arrays.stream(values()).filter(value -> value.type.equals(type)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Unknown action destination type [" + type + "]"));
		}
	}

	private final Type type;

	public ActionDestination(Type type) {
		this.type = type;
	}
}

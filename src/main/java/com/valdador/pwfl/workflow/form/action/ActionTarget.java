package com.valdador.pwfl.workflow.form.action;

import lombok.Getter;

/**
 * The element of an activity's page that a declared action is bound to: its id and the kind of
 * destination it is.
 */
@Getter
public class ActionTarget {

	private final String id;

	private final ActionDestination.Type type;

	public ActionTarget(String id, ActionDestination.Type type) {
		this.id = id;
		this.type = type;
	}

	/** The form itself, which has no id. */
	public static ActionTarget form() {
		return new ActionTarget(null, ActionDestination.Type.FORM);
	}
}

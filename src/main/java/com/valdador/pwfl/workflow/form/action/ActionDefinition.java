package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

/**
 * A registered form action: a button of an activity's form, run in the browser.
 */
public class ActionDefinition extends WorkflowComponent {

	private ActionUIFragment[] fragments;

	public ActionDefinition(ComponentDefinition definition) {
		super(definition);
	}

	/** The parts of the activity's page into which the action's script is injected. */
	public void setFragments(ActionUIFragment[] fragments) {
		this.fragments = fragments;
	}
}

package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

/**
 * A registered form action: a button of an activity's form, run in the browser.
 */
public class ActionDefinition extends WorkflowComponent {

	public ActionDefinition(ComponentDefinition definition) {
		super(definition);
	}
}

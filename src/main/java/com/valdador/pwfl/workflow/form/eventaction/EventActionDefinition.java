package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

/**
 * A registered event action: what a form does on one of its events, in the browser.
 */
public class EventActionDefinition extends WorkflowComponent {

	public EventActionDefinition(ComponentDefinition definition) {
		super(definition);
	}
}

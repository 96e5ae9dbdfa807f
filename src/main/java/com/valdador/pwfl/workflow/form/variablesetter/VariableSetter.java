package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

/**
 * A registered variable setter: it sets an activity's variables when an action is taken.
 */
public class VariableSetter extends WorkflowComponent {

	public VariableSetter(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}
}

package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

/**
 * A registered form validator: it checks an activity's form when an action is taken.
 */
public class Validator extends WorkflowComponent {

	public Validator(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}
}

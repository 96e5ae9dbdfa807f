package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

/**
 * A registered application: the work that a tool activity of a process runs, handed the activity's
 * context and, while a tool agent runs it, its {@link ApplicationContext}.
 */
public class Application extends WorkflowComponent {

	public Application(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}

	public void invoke(Parameters parameters, ActivityContextMap activityContextMap, ContextVariables contextVariables) {
		invokeWithResult(parameters, activityContextMap, contextVariables, ApplicationContext.isActive() ? ApplicationContext.current() : null);
	}
}

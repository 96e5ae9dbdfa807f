package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;

/**
 * A registered scheduled task: the work that a task of the scheduler runs.
 */
public class ScheduledTask extends WorkflowComponent {

	public ScheduledTask(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
	}
}

package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A registered scheduled task: the work that a task of the scheduler runs.
 */
public class ScheduledTask extends WorkflowComponent {

	private final Method method;

	public ScheduledTask(ComponentDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
		this.method = method;
	}

	/**
	 * The task as the administration lists it: its class and method, name, description and
	 * parameters, each at its position with its id.
	 */
	public ScheduledTaskMethodDto info() {
		List<ScheduledTaskMethodDto.Parameter> parameters = new ArrayList<>();
		for (int i = 0; i < getParameters().size(); i++) {
			parameters.add(new ScheduledTaskMethodDto.Parameter(i, getParameters().get(i).getType().javaType().getName(),
					getParameters().get(i).getId()));
		}
		return new ScheduledTaskMethodDto(method.getDeclaringClass().getName(), method.getName(), getName(), getDescription(), parameters);
	}
}

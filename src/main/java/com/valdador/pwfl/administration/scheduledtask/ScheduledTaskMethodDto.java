package com.valdador.pwfl.administration.scheduledtask;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A method that a scheduled task may run: its class, name, label, description and parameters.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskMethodDto {

	private final String className;
	private final String methodName;
	private final String name;
	private final String description;
	private final List<Parameter> parameters;

	/**
	 * A parameter of the method: its position, its Java type's name and, for a component's
	 * parameter, its id (null for a plain method's).
	 */
	@Getter
	@AllArgsConstructor
	public static class Parameter {

		private final Integer position;
		private final String type;
		private final String componentParameterId;
	}
}

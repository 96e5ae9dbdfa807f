package com.valdador.pwfl.administration.scheduledtask;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A method that a scheduled task may run: its class, name, label, description and parameters. The
 * administration's servlets read it as the map of these properties, by their names.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskMethodDto extends AbstractMap<String, Object> {

	private final String className;
	private final String methodName;
	private final String name;
	private final String description;
	private final List<Parameter> parameters;

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("className", className);
		properties.put("methodName", methodName);
		properties.put("name", name);
		properties.put("description", description);
		properties.put("parameters", parameters);
		return properties.entrySet();
	}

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

package com.valdador.pwfl.administration.scheduledtask.info;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A stored parameter of a scheduled task: its row's id, type, stored value and position; for a
 * component's parameter (stored as {"id": …, "value": …}) its parameter id; and its value.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskParameterInfo {

	private final Long id;
	private final String parameterType;
	private final String parameterValue;
	private final Integer position;
	private final String parameterId;
	private final boolean component;
	@Setter
	private String value;

	public ScheduledTaskParameterInfo(Long id, String parameterType, String parameterValue, Integer position, String parameterId,
			boolean component) {
		this(id, parameterType, parameterValue, position, parameterId, component, null);
	}
}

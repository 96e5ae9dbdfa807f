package com.valdador.pwfl.administration.scheduledtask.info;

import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterException;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The stored parameters of a scheduled task, whose values a plug-in may change and store again.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskContext {

	private final List<ScheduledTaskParameterInfo> parameterInfos;

	/**
	 * @throws ScheduledTaskParameterException where the task has no parameter of this id
	 */
	public void setValue(String parameterId, String value) {
		parameterInfos.stream().filter(info -> parameterId.equals(info.getParameterId())).findFirst()
				.orElseThrow(() -> new ScheduledTaskParameterException("No parameter " + parameterId))
				.setValue(value);
	}
}

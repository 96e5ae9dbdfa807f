package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Describes a plain class's method as a scheduled task's method: its parameters by position and
 * Java type, its name as its label.
 */
@Component
public class ScheduledTaskMethodHelper {

	public ScheduledTaskMethodDto getMethodInfo(Method method) {
		List<ScheduledTaskMethodDto.Parameter> parameters = new ArrayList<>();
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			parameters.add(new ScheduledTaskMethodDto.Parameter(i, types[i].getName(), null));
		}
		return new ScheduledTaskMethodDto(method.getDeclaringClass().getName(), method.getName(), method.getName(), "", parameters);
	}
}

package com.valdador.pwfl.administration.scheduledtask.info;

import lombok.Builder;
import lombok.Getter;

/**
 * The category of a scheduled task.
 */
@Getter
@Builder
public class ScheduledTaskCategoryInfo {

	private final Long id;
	private final String name;
}

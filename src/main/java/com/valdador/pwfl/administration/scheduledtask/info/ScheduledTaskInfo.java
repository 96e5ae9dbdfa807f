package com.valdador.pwfl.administration.scheduledtask.info;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * What a plug-in sees of a configured scheduled task: its row's settings, its period in
 * milliseconds (null where it runs once) and its category.
 */
@Getter
@Builder
public class ScheduledTaskInfo {

	private final Long id;
	private final String name;
	private final String description;
	private final Boolean isActive;
	private final Boolean isProcessing;
	private final Boolean saveHistory;
	private final String className;
	private final String methodName;
	private final Date firstRun;
	private final Date nextRun;
	private final Date lastRun;
	private final Boolean runOnce;
	private final Long periodMiliseconds;
	private final ScheduledTaskCategoryInfo category;
}

package com.valdador.pwfl.administration.scheduledtask.info;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * One run of a scheduled task: when it started and finished, whether it succeeded, its result.
 */
@Getter
@Builder
public class ScheduledTaskHistoryInfo {

	private final Long id;
	private final Date startDate;
	private final Date finishDate;
	private final boolean success;
	private final String result;
}

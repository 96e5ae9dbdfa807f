package com.valdador.pwfl.administration.scheduledtask.service;

import java.time.LocalDateTime;

/**
 * Removes the registered runs of the scheduled tasks.
 */
public interface ScheduledTaskExecutionsService {

    /**
     * The time is in UTC, as the planned execution times are.
     */
    void deleteScheduleTaskExecutionsOlderThan(LocalDateTime time);

    void deleteScheduleTaskExecutions(long scheduleTaskId);
}

package com.valdador.pwfl.administration.scheduledtask.service;

/**
 * Changes the configuration of a scheduled task.
 */
public interface ScheduledTaskService {

    /**
     * Marks the task to run once (no further runs are planned after the next) or periodically.
     */
    void updateRunOnceOnTask(Long taskId, boolean runOnce);
}

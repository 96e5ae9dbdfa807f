package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

/**
 * Changes the configuration of a scheduled task.
 */
public interface ScheduledTaskService {

    /**
     * Marks the task to run once (no further runs are planned after the next) or periodically.
     */
    void updateRunOnceOnTask(Long taskId, boolean runOnce);

    /**
     * Stores the new task with its parameters and, where it is active, plans its runs.
     */
    void addScheduledTask(ScheduledTasksTable task);

    /**
     * Takes the task out of the plan and deletes it, with its parameters and its history.
     */
    void deleteScheduledTask(Long taskId);
}

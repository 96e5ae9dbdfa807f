package com.valdador.pwfl.administration.scheduledtask.exception;

/**
 * The class that a scheduled task names cannot be had.
 */
public class ScheduledTaskNotAvailableException extends RuntimeException {

    public ScheduledTaskNotAvailableException(String taskName) {
        super("Scheduled task " + taskName + " is not available");
    }
}

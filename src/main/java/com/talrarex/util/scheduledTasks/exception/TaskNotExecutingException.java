package com.talrarex.util.scheduledTasks.exception;

/**
 * The scheduled task is not running.
 */
public class TaskNotExecutingException extends Exception {

    public TaskNotExecutingException(Object taskId) {
        super("Scheduled task " + taskId + " is not running");
    }
}

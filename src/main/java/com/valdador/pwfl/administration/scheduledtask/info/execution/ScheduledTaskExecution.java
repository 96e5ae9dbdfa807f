package com.valdador.pwfl.administration.scheduledtask.info.execution;

import java.time.Duration;

/**
 * A run of a scheduled task that the caller may wait on.
 */
public interface ScheduledTaskExecution {

    ScheduledTaskState getState();

    boolean awaitTaskStarted(Duration awaitDuration);

    boolean awaitTaskCompleted(Duration awaitDuration);
}

/*
 * Wraps a running Task and exposes its state and its start and completion waits through Duration
 * values. The completion wait draws on one shared time budget: whatever is spent waiting for the
 * start is no longer available for waiting on completion.
 */
package com.valdador.pwfl.administration.scheduledtask.info.execution;

import com.talrarex.util.scheduledTasks.Task;

import java.beans.ConstructorProperties;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

public class ScheduledTaskExecutionImpl implements ScheduledTaskExecution
{

    private Task task;

    @ConstructorProperties("task")
    public ScheduledTaskExecutionImpl(Task task)
    {
        this.task = task;
    }

    @Override
    public ScheduledTaskState getState()
    {
        // The task reports a raw state id, which is translated into the ScheduledTaskState value.
        return ScheduledTaskState.getByStateId(task.getState());
    }

    @Override
    public boolean awaitTaskStarted(Duration awaitDuration)
    {
        // toMillis drops any sub-millisecond part of the duration.
        long millis = awaitDuration.toMillis();
        return task.awaitStarted(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean awaitTaskCompleted(Duration awaitDuration)
    {

        Instant startInstant = Instant.now();
        boolean taskStarted = awaitTaskStarted(awaitDuration);
        Instant endInstant = Instant.now();

        if (!taskStarted)
        {
            // If the task never started, completion is not awaited at all.
            return false;
        }

        // the time spent waiting for the start is taken off the completion wait
        Duration taskStartDuration = Duration.between(startInstant, endInstant);
        // For a 10 second budget where starting took 3 seconds, completion is awaited for at most
        // the remaining 7 seconds.
        Duration awaitCompletionDuration = awaitDuration.minus(taskStartDuration);

        long millis = awaitCompletionDuration.toMillis();
        return task.awaitCompletion(millis, TimeUnit.MILLISECONDS);
    }

}

package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.PeriodicTask;

import org.springframework.stereotype.Component;

/**
 * The plan of a scheduled task's row: its runs as the row's plan mode and period set them.
 */
@Component
public class PeriodicTaskResolver {

    public AbstractPeriodicTask<? extends AbstractTask> getInstance(ScheduledTasksTable task) {
        return new PeriodicTask(task);
    }
}

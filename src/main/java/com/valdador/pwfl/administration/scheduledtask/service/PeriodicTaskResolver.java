package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.ComponentPeriodicTask;
import com.talrarex.util.scheduledTasks.PeriodicTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The plan of a scheduled task's row: its runs as the row's plan mode and period set them, of the
 * component that it names or of its class's method.
 */
@Component
public class PeriodicTaskResolver {

    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    public AbstractPeriodicTask<? extends AbstractTask> getInstance(ScheduledTasksTable task) {
        if (scheduledTaskHelper.isComponent(task.getClass_name())) {
            return new ComponentPeriodicTask(task);
        }
        return new PeriodicTask(task);
    }
}

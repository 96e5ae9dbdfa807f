/*
 * Builds the periodic scheduling entry for a plain Task from its scheduled-task row, taking
 * next_run or, when that is null, first_run as the due time, and reporting the wrapped Task's id.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

public class PeriodicTask extends AbstractPeriodicTask<Task> {
  public PeriodicTask(ScheduledTasksTable task) {
    super(new Task(task.getId(), task.getMaxWorkingMinutes()));
    this.time = task.getNext_run() == null ? task.getFirst_run().getTime() : task.getNext_run().getTime();
    this.period = task.getPeriodValue();
    this.periodUnit = task.getPeriodUnit();
    this.startingHour = task.getStartingHour();
    this.endingHour = task.getEndingHour();
  }

  @Override
  @SuppressWarnings("RedundantCast")
  public Long getId() {
    return ((Task) task).getId();
  }
}

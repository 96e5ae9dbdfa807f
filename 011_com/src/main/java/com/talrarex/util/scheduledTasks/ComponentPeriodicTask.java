/*
 * Builds the periodic scheduling entry for a ComponentTask from its scheduled-task row: the first
 * due time is next_run, or first_run when next_run is null, and period and working hours are
 * copied from the row.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

public class ComponentPeriodicTask extends AbstractPeriodicTask<ComponentTask> {
  public ComponentPeriodicTask(ScheduledTasksTable task) {
    super(new ComponentTask(task.getId(), task.getMaxWorkingMinutes()));
    this.time = task.getNext_run() == null ? task.getFirst_run().getTime() : task.getNext_run().getTime();
    this.period = task.getPeriodValue();
    this.periodUnit = task.getPeriodUnit();
    this.startingHour = task.getStartingHour();
    this.endingHour = task.getEndingHour();
  }

  @Override
  public Long getId() {
    return task.getId();
  }
}

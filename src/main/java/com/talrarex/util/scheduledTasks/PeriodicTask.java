/*
 * Builds a scheduler entry from a ScheduledTasksTable row that wraps a plain Task instead of a
 * ComponentTask, copying the same timing fields, with next_run taking precedence over first_run.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

public class PeriodicTask extends AbstractPeriodicTask<Task> {

    public PeriodicTask(ScheduledTasksTable task) {
        super(new Task(task.getId(), task.getMaxWorkingMinutes()));
		this.planMode = task.getPlanMode();

        this.time = task.getNext_run() == null ? task.getFirst_run().getTime() : task.getNext_run().getTime();
        this.period = task.getPeriodValue();
        this.periodUnit = task.getPeriodUnit();
        
		this.startingHour = task.getStartingHour();
		this.endingHour = task.getEndingHour();

		this.daysFromMonthEnd = task.getDaysFromMonthEnd();
		this.targetHour = task.getTargetHour();
		this.targetMinute = task.getTargetMinute();
    }
    
	@Override
	public Long getId() {
		return this.task.getId();
	}
}

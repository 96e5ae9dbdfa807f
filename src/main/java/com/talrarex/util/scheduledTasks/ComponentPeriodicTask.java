/*
 * Builds a scheduler entry from a ScheduledTasksTable row, wrapping a ComponentTask made from the
 * row's id and maximum working minutes. Plan mode, period, working hours and month-end settings
 * are copied into the base-class fields that the rescheduling logic reads.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

public class ComponentPeriodicTask extends AbstractPeriodicTask<ComponentTask> {

    public ComponentPeriodicTask(final ScheduledTasksTable task) {
        super(new ComponentTask(task.getId(), task.getMaxWorkingMinutes()));
        
		this.planMode = task.getPlanMode();

        // next_run wins when set; a row that has never run starts from first_run instead.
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
    	// The scheduler uses this id to keep one queue entry per task.
    	return this.task.getId();
    }
}

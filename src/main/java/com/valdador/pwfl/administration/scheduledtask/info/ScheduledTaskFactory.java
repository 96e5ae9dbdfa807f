package com.valdador.pwfl.administration.scheduledtask.info;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Creates scheduled tasks for plug-ins, beginning with the class and method that a task runs.
 */
@Component
public class ScheduledTaskFactory {

	public TargetStep beginTaskCreation() {
		return new TargetStep();
	}

	/**
	 * The task's target: the task is stored inactive, named after it, to be set up and activated
	 * in the administration.
	 */
	public static class TargetStep {

		/** @return the new task's id */
		public Long target(String className, String methodName) {
			ScheduledTasksTable task = new ScheduledTasksTable(className + "." + methodName, "", false, className, methodName,
					new Date(), null, null, false, null);
			ScheduledTasksTableDAO.save(task);
			return task.getId();
		}
	}
}

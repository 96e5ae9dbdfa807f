/*
 * Holds one parameter of a scheduled task: its type name, its value as text, its position and the
 * task it belongs to. compareTo sorts parameters by ascending position.
 */
package com.talrarex.database.scheduledTasks;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Setter
@Getter
public class ScheduledTasksParametersTable implements Comparable<ScheduledTasksParametersTable> {
	private Long id; // id rekordu
	private ScheduledTasksTable scheduled_task; // task, którego dotyczy parametr
	private String parameter_type; // typ parametru: String, Integer, Boolean itd.
	private String parameter_value; // wartość parametru jako String
	private Integer parameter_position; // pozycja parametru

	public ScheduledTasksParametersTable(ScheduledTasksTable scheduled_task,
			String parameter_type, String parameter_value, Integer parameter_position) {
		this.scheduled_task = scheduled_task;
		this.parameter_type = parameter_type;
		this.parameter_value = parameter_value;
		this.parameter_position = parameter_position;
	}

	/**
	 * Orders by parameter_position only, so two parameters at the same position compare equal. A
	 * null position on either side throws NullPointerException when it is unboxed.
	 */
	@Override
	public int compareTo(ScheduledTasksParametersTable o) {
		if (this.parameter_position > o.getParameter_position()) {
			return 1;
		} else {
			if (this.parameter_position < o.getParameter_position()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

}

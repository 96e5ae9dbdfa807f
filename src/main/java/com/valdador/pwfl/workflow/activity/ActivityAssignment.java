/*
 * Links one user to an activity of a process.
 */
package com.valdador.pwfl.workflow.activity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One user assigned to an activity.
 */
@Getter
@Setter
@EqualsAndHashCode(exclude = "activity")
public class ActivityAssignment {

	/**
	 * Left out of equals and hashCode, so assignments compare by their ids and user name.
	 */
	private ActivityEntity activity;
	private String activityId;
	private String processId;
	private String userName;
}

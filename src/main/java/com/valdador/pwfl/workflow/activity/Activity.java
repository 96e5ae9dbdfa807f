/*
 * A read-only view of a process activity: its ids, times, state, process and assignments.
 * ActivityEntity implements it.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.Process;

import java.util.Date;
import java.util.Set;

/**
 * An activity of a process instance, as the engine reports it.
 */
public interface Activity {

	String getActivityId();

	String getActivityDefinitionId();

	String getProcessId();

	String getName();

	String getDescription();

	ActivityState getState();

	Date getCreatedTime();

	Date getStartedTime();

	Date getLastStateTime();

	Long getObjectId();

	String getResourceId();

	Process getProcess();

	Set<ActivityAssignment> getAssignments();

	/**
	 * Passes the current state to ActivityState.isOpen, so an implementation only has to supply
	 * getState.
	 */
	default boolean isOpen() {
		return ActivityState.isOpen(getState());
	}
}

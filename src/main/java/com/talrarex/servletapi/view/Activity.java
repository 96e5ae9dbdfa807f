/*
 * Holds one history entry as plain strings with getters and setters;
 * ViewService.getAllActivitiesForProcess fills every field from a HistoryVariable and adds the
 * entries in the order the history returns them.
 */
package com.talrarex.servletapi.view;

/** One entry of a process's history, as the servlet API returns it. */
public class Activity
{
	private String name;
	private String startDate;
	private String endDate;
	private String performerName;
	private String status;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getPerformerName() {
		return performerName;
	}

	public void setPerformerName(String performerName) {
		this.performerName = performerName;
	}

	/**
	 * Holds a display name, not the numeric state: getAllActivitiesForProcess converts the state
	 * through Tools.ChangeStateName before setting it.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}

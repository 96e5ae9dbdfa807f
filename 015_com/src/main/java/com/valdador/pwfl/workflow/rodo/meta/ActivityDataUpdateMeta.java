/*
 * Activity-level change data that extends the process fields with activity identifiers and a
 * parsed activity state.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.activity.ActivityState;

import lombok.Data;

@Data
public class ActivityDataUpdateMeta extends ProcessDataUpdateMeta {

	private String activityId;
	private String activityDefId;
	private Long activityObjectId;
	private ActivityState activityState;
	
	/**
	 * Lombok skips its own setter because this method exists, so the state can only be set from a
	 * raw string, converted by ActivityState.getState.
	 */
	public void setActivityState(String rawState) {
		this.activityState = ActivityState.getState(rawState);
	}
	
}

package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

/**
 * The status shown for a user's activity: the engine state of an open activity, or the status with
 * which a finished one ended.
 */
public enum UserActivityStatus {

	NOT_STARTED, RUNNING, SUSPENDED, COMPLETED, TERMINATED, ABORTED, PROCESSING;

	public static UserActivityStatus fromActivityState(ActivityState state) {
		return state == null ? null : valueOf(state.name());
	}

	public static UserActivityStatus fromActivityStatus(ActivityStatusType status) {
		return status == null ? null : valueOf(status.name());
	}
}

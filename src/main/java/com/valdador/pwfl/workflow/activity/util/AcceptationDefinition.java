package com.valdador.pwfl.workflow.activity.util;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What it takes to accept (complete) an activity: the activity, who accepts it, by which action,
 * with which variables, and which checks are skipped.
 */
@Getter
@Setter
public class AcceptationDefinition {

	private final String processId;
	private final String activityId;
	private final String executor;
	private final String actionName;
	private Map<String, Object> contextMap;
	private boolean ignoreOwnerShip;
	private boolean ignoreValidators;

	public AcceptationDefinition(String processId, String activityId, String executor, String actionName) {
		this.processId = processId;
		this.activityId = activityId;
		this.executor = executor;
		this.actionName = actionName;
	}

	public boolean getIgnoreOwnerShip() {
		return ignoreOwnerShip;
	}

	public boolean getIgnoreValidators() {
		return ignoreValidators;
	}
}

package com.valdador.pwfl.workflow.activity.util;

import com.talrarex.i18n.I18Nxpdl;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What it takes to accept (complete) an activity: the activity, who accepts it, by which action,
 * with which variables, which checks are skipped, and the translations of the process's names.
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
	private I18Nxpdl i18nXpdl;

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

	public AcceptationDefinition(String processId, String activityId, String executor, String actionName, Map<String, Object> contextMap) {
		this(processId, activityId, executor, actionName);
		this.contextMap = contextMap;
	}
}

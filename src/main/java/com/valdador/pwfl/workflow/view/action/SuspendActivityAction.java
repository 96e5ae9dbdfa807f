/*
 * Describes the suspend-activity view action: the constructor gives ViewResultAction its type,
 * name key, path and an extra text key, and getParameters sends the stored ids as ProcessId and
 * ActivityId.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

public class SuspendActivityAction extends ViewResultAction{
	
	private static final String RELATIVE_PATH = "SuspendActivity.do";
	private static final String NAME_KEY = "Zawies_zadanie";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String ACTIVITY_ID_NAME = "ActivityId";
	
	private String processId;
	private String activityId;

	public SuspendActivityAction(String processId, String activityId){
		super(ViewResultActionType.SuspendActivity, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_zawiesic");
		this.processId = processId;
		this.activityId = activityId;
	}

	/**
	 * A new HashMap is built on each call, so callers may modify it; null ids make ImmutableMap.of
	 * throw NullPointerException.
	 */
	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>(ImmutableMap.of(
				PROCESS_ID_NAME, this.processId,
				ACTIVITY_ID_NAME, this.activityId));
	}
}

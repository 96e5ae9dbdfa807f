/*
 * Describes the abort-activity view action: the constructor hands its type, name key and relative
 * path to ViewResultAction and keeps the two ids, which getParameters returns under the keys
 * ProcessId and ActivityId.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

public class AbortActivityAction extends ViewResultAction{

	private static final String RELATIVE_PATH = "AbortActivity.do";
	private static final String NAME_KEY = "Anuluj_zadanie";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String ACTIVITY_ID_NAME = "ActivityId";
	
	private String processId;
	private String activityId;
	
	public AbortActivityAction(String processId, String activityId){
		super(ViewResultActionType.AbortActivity, NAME_KEY, RELATIVE_PATH);
		this.processId = processId;
		this.activityId = activityId;
	}

	/**
	 * ImmutableMap.of rejects null values, so a null processId or activityId fails here with a
	 * NullPointerException, not at construction.
	 */
	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>(ImmutableMap.of(
				PROCESS_ID_NAME, this.processId,
				ACTIVITY_ID_NAME, this.activityId));
	}
}

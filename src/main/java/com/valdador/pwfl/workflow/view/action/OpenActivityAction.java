/*
 * Describes the view action that opens an activity: like the other activity actions it stores two
 * ids and exposes them through getParameters, but under its own parameter names.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

public class OpenActivityAction extends ViewResultAction{
	
	private static final String RELATIVE_PATH = "ProcesActivity.do";
	private static final String NAME_KEY = "Wykonaj";
	/**
	 * These keys are lowercase processKey and activityId, unlike ProcessId and ActivityId
	 * elsewhere; parameter names are case-sensitive, so swapping them changes which request keys
	 * are sent.
	 */
	private static final String PROCESS_ID_NAME = "processKey";
	private static final String ACTIVITY_ID_NAME = "activityId";
	
	private String processId;
	private String activityId;

	public OpenActivityAction(String processId, String activityId){
		super(ViewResultActionType.OpenActivity, NAME_KEY, RELATIVE_PATH);
		this.processId = processId;
		this.activityId = activityId;
	}
	

	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>(ImmutableMap.of(
				PROCESS_ID_NAME, this.processId,
				ACTIVITY_ID_NAME, this.activityId));
	}
}

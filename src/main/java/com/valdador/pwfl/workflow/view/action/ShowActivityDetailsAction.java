/*
 * Describes the view action that shows one history entry of a process, pointing at
 * ShowDetailHistory.do with the process id and activity id as parameters.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

public class ShowActivityDetailsAction extends ViewResultAction{
	
	private static final String RELATIVE_PATH = "ShowDetailHistory.do";
	private static final String NAME_KEY = "Szczegoly";
	private static final String PROCESS_ID_NAME = "ProcessId";
	/**
	 * The activity id is sent under histActivityId, not ActivityId, so the same id string travels
	 * under a different key than in the suspend, resume and abort actions.
	 */
	private static final String ACTIVITY_ID_NAME = "histActivityId";
	
	private String processId;
	private String activityId;

	public ShowActivityDetailsAction(String processId, String activityId){
		super(ViewResultActionType.ShowActivityDetails, NAME_KEY, RELATIVE_PATH);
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

/*
 * Describes the resume-activity view action: it keeps a process id and activity id, gives its
 * type, name key, path and an extra text key to the four-argument ViewResultAction constructor,
 * and reports both ids as ProcessId and ActivityId.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

public class ResumeActivityAction extends ViewResultAction{

	private static final String RELATIVE_PATH = "ResumeActivity.do";
	private static final String NAME_KEY = "Przywroc_zadanie";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String ACTIVITY_ID_NAME = "ActivityId";
	
	private String processId;
	private String activityId;

	public ResumeActivityAction(String processId, String activityId){
		super(ViewResultActionType.ResumeActivity, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_przywrocic");
		this.processId = processId;
		this.activityId = activityId;
	}

	/**
	 * Both ids must be non-null, since ImmutableMap.of rejects null values.
	 */
	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>(ImmutableMap.of(
				PROCESS_ID_NAME, this.processId,
				ACTIVITY_ID_NAME, this.activityId));
	}
}

/*
 * Describes the delete-process view action: DeleteProcess.do with a single ProcessId parameter,
 * passing the AbortProcess type and an extra text key to the four-argument ViewResultAction
 * constructor.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

public class DeleteProcessAction extends ViewResultAction{
	
	private static final String RELATIVE_PATH = "DeleteProcess.do";
	private static final String NAME_KEY = "Usun";
	private static final String PROCESS_ID_NAME = "ProcessId";
	
	private String processId;

	public DeleteProcessAction(String processId){
		super(ViewResultActionType.AbortProcess, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_usunac");
		this.processId = processId;
	}

	/**
	 * A null processId makes ImmutableMap.of throw NullPointerException.
	 */
	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>(ImmutableMap.of(
				PROCESS_ID_NAME, this.processId));
	}
}

/*
 * Describes the abort-process view action, built from one process id; it uses the four-argument
 * ViewResultAction constructor with an extra text key, and its parameters hold only ProcessId.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

public class AbortProcessAction extends ViewResultAction{
	
	private static final String RELATIVE_PATH = "AbortProcess.do";
	private static final String NAME_KEY = "Anuluj";
	private static final String PROCESS_ID_NAME = "ProcessId";
	
	private String processId;

	public AbortProcessAction(String processId){
		super(ViewResultActionType.AbortProcess, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_anulowac");
		this.processId = processId;
	}

	/**
	 * The HashMap copy gives callers a mutable map; a null processId throws NullPointerException
	 * inside ImmutableMap.of first.
	 */
	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>(ImmutableMap.of(
				PROCESS_ID_NAME, this.processId));
	}
}

/*
 * Describes the process-history view action; its parameter map always holds ProcessId and adds the
 * token under the key key only when it has text, so a null, empty or whitespace-only token is left
 * out.
 */
package com.valdador.pwfl.workflow.view.action;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ShowProcessHistoryAction extends ViewResultAction{
	
	private static final String RELATIVE_PATH = "ShowProcessHistory.do";
	private static final String NAME_KEY = "Historia";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String TOKEN = "key";
	
	private String processId;
	private String token;
	
	public ShowProcessHistoryAction(String processId, String token){
		super(ViewResultActionType.ShowProcessHistory, NAME_KEY, RELATIVE_PATH);
		this.processId = processId;
		this.token = token;
	}

	@Override
	protected Map<String, String> getParameters() {
		// A HashMap copy is needed because an ImmutableMap would reject the later put; token "abc"
		// yields ProcessId plus key=abc, while token " " yields ProcessId alone.
		Map<String,String> parameters = new HashMap<String,String>(ImmutableMap.of(
				PROCESS_ID_NAME, this.processId));
		
		if(StringUtils.isNotBlank(token)){
			parameters.put(TOKEN, token);
		}
		return parameters;
	}
	
}

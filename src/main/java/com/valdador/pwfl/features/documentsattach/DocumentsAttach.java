/*
 * Holds a process id and an optional activity id and turns them into a small JSON object through a
 * shared Jackson mapper, for the feature named by the two key constants.
 */
package com.valdador.pwfl.features.documentsattach;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocumentsAttach {
	public static final String FEATURE_KEY = "process-search-documents-attach";

	public static final String AVAILABLE_FOR_PLUGIN_KEY = "com.valdador.plugin-wizards-attach-documents";
	
	private String processId;
	private String activityId;

	private static final ObjectMapper mapper = new ObjectMapper();

	public DocumentsAttach(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
	}

	/**
	 * Builds a two-entry map and serializes it, so both keys are always present; a null or empty
	 * activity id becomes "", e.g. process "P1" with null activity gives
	 * {"processId":"P1","activityId":""}, in HashMap key order.
	 */
	public String getAttachJson() throws JsonProcessingException {
		Map<String, Object> map = new HashMap<>();
		map.put("processId", processId);
		map.put("activityId", StringUtils.defaultIfEmpty(activityId, ""));
		return mapper.writeValueAsString(map);
	}
	
	public String getProcessId() {
		return processId;
	}
	
	public String getActivityId() {
		return activityId;
	}
}

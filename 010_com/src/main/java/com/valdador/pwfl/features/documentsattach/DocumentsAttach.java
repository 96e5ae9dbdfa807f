/*
 * Holds the process and activity ids of a document-attach target and turns them into a small JSON
 * object through one shared Jackson mapper.
 */
package com.valdador.pwfl.features.documentsattach;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocumentsAttach {
	public static final String FEATURE_KEY = "process-search-documents-attach";

	private String processId;
	private String activityId;

	private static final ObjectMapper mapper = new ObjectMapper();

	public DocumentsAttach(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
	}

	/**
	 * A null or empty activityId is written as an empty string, but processId is written as given:
	 * P1 with a null activity gives processId P1 and an empty activityId. Key order follows the
	 * HashMap.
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

package com.valdador.pwfl.workflow.process.util;

import lombok.Getter;
import lombok.Setter;

/**
 * The process that was created and, where its creator was assigned one, its first activity.
 */
@Getter
@Setter
public class CreateProcessResult {

	private final String processId;
	private String activityId;

	public CreateProcessResult(String processId) {
		this.processId = processId;
	}
}

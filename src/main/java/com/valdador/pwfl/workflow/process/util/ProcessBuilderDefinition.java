package com.valdador.pwfl.workflow.process.util;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

/**
 * What it takes to create a process: its package and definition, who creates it, its first
 * variables, and whether it is started at once.
 */
@Data
public class ProcessBuilderDefinition {

	private String packageId;
	private String processDefId;
	private String creator;
	@ToString.Exclude
	private String creatorPassword;
	private Map<String, Object> variables = new HashMap<>();
	private boolean autoStart = true;
}

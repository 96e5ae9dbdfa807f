package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * The definition a process runs: its package, definition id and package version.
 */
@Getter
@Setter
public class ProcessDefinition {

	private String packageId;
	private String processDefinitionId;
	private Long processDefinitionVersion;
}

package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of process that can be started: a process definition with its name and look.
 */
@Getter
@Setter
public class ProcessType {

	private final String name;
	private final String processDefId;
	private String description;
	private String packageId;
	private String icon;
	private String iconColor;
	private String abbreviation;
	private String translatedAbbreviation;

	public ProcessType(String name, String processDefId) {
		this.name = name;
		this.processDefId = processDefId;
	}
}

/*
 * Process-level change data holding package, process identifiers and the process state parsed from
 * text.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.process.ProcessState;

import lombok.Data;

@Data
public class ProcessDataUpdateMeta {

	private String packageId;
	private String packageVersion;
	private String processId;
	private Long processObjectId;
	private String processDefId;
	private ProcessState processState;
	
	/**
	 * The state arrives as a raw string and is converted through ProcessState.getState. Lombok
	 * therefore generates no enum-typed setter.
	 */
	public void setProcessState(String rawState) {
		this.processState = ProcessState.getState(rawState);
	}
}

/*
 * Carries the parent class's workflow data metadata plus the nullable Long of the process it
 * belongs to.
 */
package com.talrarex.database.workflow.processes;

import com.talrarex.database.workflow.WorkflowDataMeta;

public class ProcessDataMeta extends WorkflowDataMeta {
	Long process;

	public Long getProcess() {
		return process;
	}

	public void setProcess(final Long process) {
		this.process = process;
	}
}

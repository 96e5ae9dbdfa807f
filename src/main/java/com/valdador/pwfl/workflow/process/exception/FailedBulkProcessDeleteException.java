package com.valdador.pwfl.workflow.process.exception;

import java.util.List;

/**
 * Some processes of a bulk delete could not be deleted; the others were.
 */
public class FailedBulkProcessDeleteException extends RuntimeException {

	private final List<String> processIds;

	public FailedBulkProcessDeleteException(List<String> processIds) {
		super("Could not delete the processes " + processIds);
		this.processIds = processIds;
	}

	public List<String> getProcessIds() {
		return processIds;
	}
}

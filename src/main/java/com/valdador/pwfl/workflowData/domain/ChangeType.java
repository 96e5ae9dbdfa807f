package com.valdador.pwfl.workflowData.domain;

/**
 * What happened to a process data field: stored by name in pm_idxhistory.
 */
public enum ChangeType {
	ADD, REMOVE, RENAME
}

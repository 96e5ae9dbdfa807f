package com.valdador.pwfl.archive;

/**
 * Whether a document is attached to a process.
 */
public enum DocumentAttachedToProcessStatus {
	ATTACHED, NOT_ATTACHED
}

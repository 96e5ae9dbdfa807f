package com.valdador.pwfl.workflow.activity;

/**
 * The status that a user's work on an activity has: PROCESSING while a user has it open.
 */
public enum ActivityStatusType {

	PROCESSING
}

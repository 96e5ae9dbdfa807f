package com.valdador.pwfl.workflow.application.errorhandler;

/**
 * What is done when an application of an activity fails.
 */
public interface ApplicationErrorHandler {

	void handle(Exception ex);
}

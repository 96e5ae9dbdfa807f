package com.valdador.pwfl.report.exception;

/**
 * A report that does not exist.
 */
public class ReportNotFoundException extends Exception {

	public ReportNotFoundException(String message) {
		super(message);
	}
}

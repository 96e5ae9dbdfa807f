package com.valdador.pwfl.workflow.summary.pdf;

/**
 * A process summary cannot be written as its definition asks, e.g. a form template or a table's
 * variable that is not there.
 */
public class PdfGenerationException extends Exception {

	public PdfGenerationException(String message) {
		super(message);
	}
}

package com.valdador.pwfl.workflow.summary.pdf;

/**
 * A process summary cannot be written as its definition asks: the activity's form template is
 * not there.
 */
public class PdfGenerationException extends Exception {

	public PdfGenerationException(String message) {
		super(message);
	}
}

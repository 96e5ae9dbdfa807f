package com.valdador.pwfl.workflow.view;

/**
 * A view that cannot be evaluated: no user context, no such view, or no right to it.
 */
public class ViewEvaluatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ViewEvaluatorException(String message) {
		super(message);
	}
}

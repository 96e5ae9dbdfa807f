package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.Parameters;

/**
 * Listener for observing function invocations
 *
 */
public interface FunctionListener {
	/**
	 * Shared listener for callers that need no observation. JavaFunctionOverride rejects a null
	 * listener, so pass this instead.
	 */
	FunctionListener NO_OP = new NoOp();

	/**
	 * Callback before function invocation
	 *
	 * @param parameters
	 *            Resolved parameters (with dereferenced values)
	 * @param args
	 *            The original function arguments
	 */
	void beforeCall(Parameters parameters, Object[] args);

	static class NoOp implements FunctionListener {
		@Override
		public void beforeCall(Parameters parameters, Object[] args) {
			// no operation
		}
	}
}

package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer of a call from the web: whether it succeeded, and the message to show.
 */
@Getter
@Setter
public class RestResult {

	private boolean success;
	private String message;

	public RestResult(boolean success) {
		this(success, null);
	}

	public RestResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}

package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;
import lombok.Setter;

/**
 * A {@link RestResult} that also carries what the call made or read.
 */
@Getter
@Setter
public class EntityRestResult<T> extends RestResult {

	private T entity;

	public EntityRestResult(boolean success) {
		super(success);
	}

	public EntityRestResult(boolean success, String message) {
		super(success, message);
	}
}

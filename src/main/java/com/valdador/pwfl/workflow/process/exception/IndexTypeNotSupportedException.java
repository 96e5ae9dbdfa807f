package com.valdador.pwfl.workflow.process.exception;

import com.valdador.pwfl.workflow.process.IndexType;

/**
 * A process index of a type that the search cannot read.
 */
public class IndexTypeNotSupportedException extends RuntimeException {

	public IndexTypeNotSupportedException(IndexType type) {
		super("Index type not supported: " + type);
	}
}

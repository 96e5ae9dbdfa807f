package com.valdador.pwfl.workflow.process.indexer;

import com.valdador.pwfl.util.SpringContext;

/**
 * The process indexing service of the root context, for code that Spring does not create.
 */
public class ProcessIndexingWrapper {

	public static ProcessIndexingService get() {
		return SpringContext.getBean(ProcessIndexingService.class);
	}
}

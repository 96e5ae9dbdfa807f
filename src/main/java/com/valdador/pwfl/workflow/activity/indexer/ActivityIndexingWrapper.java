package com.valdador.pwfl.workflow.activity.indexer;

import com.valdador.pwfl.util.SpringContext;

/**
 * The activity indexing service of the root context, for code that Spring does not create.
 */
public class ActivityIndexingWrapper {

	public static ActivityIndexingService get() {
		return SpringContext.getBean(ActivityIndexingService.class);
	}
}

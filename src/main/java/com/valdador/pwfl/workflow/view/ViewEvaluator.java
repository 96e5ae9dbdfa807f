package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.search.Sorter;

/**
 * Evaluates a saved search view for the user of the current UserContext: the view's active
 * columns and one page of its rows.
 */
public interface ViewEvaluator {

	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter);

	/**
	 * As evaluate(viewId, start, limit, sorter); cacheSequential says whether a page of activity
	 * rows is kept for the session's sequential opening of activities.
	 */
	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential);
}

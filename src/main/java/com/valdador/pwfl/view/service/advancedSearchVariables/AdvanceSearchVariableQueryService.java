package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableDto;

/**
 * Reads a view's search variables as the web shows them.
 */
public interface AdvanceSearchVariableQueryService {

	/**
	 * The view's variable with the given id, named in the request's language; a missing one is a
	 * ServiceException.
	 */
	AdvanceSearchVariableDto findAdvanceSearchVariableForView(Long viewId, String variableId);
}

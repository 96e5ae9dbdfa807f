package com.valdador.pwfl.workflow.view;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

/**
 * A view evaluation whose criteria may be overridden, each by one of the same name, for this call.
 */
public interface ExtendedViewEvaluator {

	ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, List<AdvanceVariableForm> overrideVariables,
			Boolean cacheSequential);
}

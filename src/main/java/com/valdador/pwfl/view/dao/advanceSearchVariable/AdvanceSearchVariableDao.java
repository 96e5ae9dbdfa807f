package com.valdador.pwfl.view.dao.advanceSearchVariable;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

/**
 * The variables of the saved search views.
 */
public interface AdvanceSearchVariableDao extends EditableDao<AdvanceSearchVariableTable, Long> {

	/**
	 * The view's variables, in the order they were stored.
	 */
	List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long viewId);

	/**
	 * The value of the view's "procDefId" variable, or null where it has none.
	 */
	String getProcessDefinitionIdForView(Long viewId);

	/**
	 * The view's variable of that name (the process variable's id).
	 */
	Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableId);
}

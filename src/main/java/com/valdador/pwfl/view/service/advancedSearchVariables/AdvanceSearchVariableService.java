/*
 * Declares the service operations on view search variables: reading them by view or by name,
 * reading a view's process definition id, and adding and updating them from an
 * AdvanceVariableForm, with separate add and update methods for extra columns.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.support.EditableService;

import java.util.List;
import java.util.Optional;

/**
 * The variables of the saved search views, and the extra columns ("extra-" names) among them.
 */
public interface AdvanceSearchVariableService extends EditableService<AdvanceSearchVariableTable, Long> {

	List<AdvanceSearchVariableTable> getAll();

	List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long id);

	String getProcessDefinitionIdForView(Long id);

	void deleteAdvanceSearchVariable(Long id);

	/**
	 * Both add methods take the owning view's id apart from the form and return a Long.
	 */
	Long addAdvanceSearchVariableForViewId(AdvanceVariableForm advanceVariableForm, Long viewId);

	Long addExtraSearchVariableForViewId(AdvanceVariableForm extraSearchVariable, Long viewId);

	void updateAdvanceSearchVariable(Long id, AdvanceVariableForm searchVariable);

	void updateExtraSearchVariable(Long id, AdvanceVariableForm extraSearchVariable);

	Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableId);
}

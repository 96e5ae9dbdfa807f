/*
 * Answers the view-variable queries by handing the view id, turned to text, to the shared
 * CoreTools lookups. The process definition id is the value of the view's variable named
 * procDefId, which is found through the same single-variable lookup.
 */
package com.valdador.pwfl.view.dao.advanceSearchVariable;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public class AdvanceSearchVariableDaoImpl extends HibernateEditableDao<AdvanceSearchVariableTable, Long>
		implements AdvanceSearchVariableDao {

	@Override
	public List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long viewId) {
		return CoreTools.getAllAdvanceSearchVariableInView(String.valueOf(viewId));
	}

	@Override
	public String getProcessDefinitionIdForView(Long viewId) {
		return findAdvanceSearchVariableForView(viewId, "procDefId").map(AdvanceSearchVariableTable::getValue).orElse(null);
	}

	@Override
	public Optional<AdvanceSearchVariableTable> findAdvanceSearchVariableForView(Long viewId, String variableId) {
		// Optional.ofNullable turns a null row from the lookup into an empty result. A null viewId
		// is passed on as the text "null" by String.valueOf.
		return Optional.ofNullable(CoreTools.getAdvanceSearchVariableByNameAndViewId(variableId, String.valueOf(viewId)));
	}
}

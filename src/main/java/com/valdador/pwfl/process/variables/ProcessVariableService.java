/*
 * Contract for listing a process definition's variable definitions for search forms.
 */
package com.valdador.pwfl.process.variables;

import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;

import java.util.List;

public interface ProcessVariableService {

	List<SearchFormVariableDefinitionDto> getVariablesForProcessDefinition(String processDefinitionId);
}

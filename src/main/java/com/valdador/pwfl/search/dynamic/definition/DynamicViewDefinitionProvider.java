package com.valdador.pwfl.search.dynamic.definition;

import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

/**
 * Gives the template of one type of a process definition's dynamic search view; the view service
 * adds the definition's process fields to a copy of it.
 */
public interface DynamicViewDefinitionProvider {

    ProcessSearchViewType getType();

    SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId);
}

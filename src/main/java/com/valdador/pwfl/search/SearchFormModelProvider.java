package com.valdador.pwfl.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

/**
 * The search form model of a view: the one stored with it, or else one built from its search
 * variables.
 */
public interface SearchFormModelProvider {

    SearchFormModelDto getSearchFormModelFromView(ViewDto view) throws JsonProcessingException;
}

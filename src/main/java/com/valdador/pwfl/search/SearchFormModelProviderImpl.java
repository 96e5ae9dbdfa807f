/*
 * Supplies the search form model for a saved view. A view that carries a serialized form model is
 * read back from its JSON. A view without one has its model rebuilt from the search variables
 * stored for its id, going first through the database helper and then through the view-variables
 * mapper.
 */
package com.valdador.pwfl.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class SearchFormModelProviderImpl implements SearchFormModelProvider {

    private final AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;
    private final ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;

    @Override
    public SearchFormModelDto getSearchFormModelFromView(ViewDto view) throws JsonProcessingException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // A null model arises, for one, when saving a view caught a serialization error and
            // stored null in place of the JSON.
            if (view.getSearchFormModel() == null) {
                return buildSearchFormModelBasedOnViewVariables(view);
            } else {

                // Malformed JSON reaches the caller as a JsonProcessingException, with no fallback
                // to the stored variables.
                return objectMapper.readValue(view.getSearchFormModel(), SearchFormModelDto.class);
            }
        } catch (ViewDoesNotExistException ex) {
            throw ex;
        }
    }

    private SearchFormModelDto buildSearchFormModelBasedOnViewVariables(ViewDto view) throws ViewDoesNotExistException {
        List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(view.getId());
        return viewVariablesToSearchModelMapper.map(searchVariablesForView);
    }


}

package com.valdador.pwfl.search;

import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Which fields of the indexed documents a search of the search server uses: the variables of the
 * form (as the database search counts every variable of the form as used), and the fields that
 * its results are read from.
 */
@Component
public class FieldsToRetrieveResolver {

    @Autowired
    private AdvanceProcessSearchHelper advanceProcessSearchHelper;

    public List<String> resolveVariablesFields(List<VariableSearchModelDto> variables) {
        return variables.stream()
                .map(VariableSearchModelDto::getId)
                .collect(Collectors.toList());
    }

    /**
     * The process details, the activity details of an activity search, and each variable of the
     * form under its place in the document: a variable set's under variableSetVariables.
     */
    public List<String> resolveFields(SearchFormModelDto searchFormModelDto) {
        List<String> fields = new ArrayList<>();
        fields.add("processDetails");
        if (advanceProcessSearchHelper.isActivitySearch(searchFormModelDto)) {
            fields.add("activityDetails");
        }
        for (VariableSearchModelDto variable : searchFormModelDto.getProcessVariablesSearchModel().getVariables()) {
            fields.add((variable.getValue().isArray() ? "variableSetVariables." : "headerVariables.") + variable.getId());
        }
        return fields;
    }
}

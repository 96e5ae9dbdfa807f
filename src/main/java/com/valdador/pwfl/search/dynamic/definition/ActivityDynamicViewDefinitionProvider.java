/*
 * Gives the ACTIVITY template of a definition's dynamic search view by calling the process
 * provider's column helpers with the flags reversed: activity columns shown, process columns
 * hidden.
 */
package com.valdador.pwfl.search.dynamic.definition;

import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.search.dynamic.ValueSearchModelDtoBuilder;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

/**
 * The dynamic view of the activities of a definition's processes: their name, performer, state
 * and dates as columns and filters, the newest first; the processes' details stay hidden.
 */
@Component
public class ActivityDynamicViewDefinitionProvider implements DynamicViewDefinitionProvider {

    @Override
    public ProcessSearchViewType getType() {
        // The ProcessSearchViewType for which this template answers.
        return ProcessSearchViewType.ACTIVITY;
    }

    @Override
    public SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId) {
        // Besides the detail columns, the template holds empty extras, an empty list of process
        // variables tied to the definition with its flag false, and the dynamic view mark.
        return SearchFormModelDto.builder()
                .processDetailsSearchModel(ProcessDynamicViewDefinitionProvider.processDetails(false))
                .activityDetailsSearchModel(ProcessDynamicViewDefinitionProvider.activityDetails(true))
                .extrasSearchModel(new ExtrasSearchModelDto(new ValueSearchModelDtoBuilder().build(), new ValueSearchModelDtoBuilder().build()))
                .processVariablesSearchModel(new ProcessVariablesSearchModelDto(new ArrayList<>(), processDefId, false))
                .dynamicView(true)
                .build();
    }
}

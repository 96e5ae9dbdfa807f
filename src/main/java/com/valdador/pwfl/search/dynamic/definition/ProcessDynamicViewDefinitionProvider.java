/*
 * Gives the PROCESS template of a definition's dynamic search view and holds the column helpers
 * that the activity provider also calls. Each helper gives every column a fixed position and, when
 * shown is true, a visible column and filter; hidden layouts keep the same positions.
 */
package com.valdador.pwfl.search.dynamic.definition;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.search.dynamic.ValueSearchModelDtoBuilder;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

/**
 * The dynamic view of a definition's processes: their name, description, initiator, state and
 * dates as columns and filters, the newest first; the activities' details stay hidden.
 */
@Component
public class ProcessDynamicViewDefinitionProvider implements DynamicViewDefinitionProvider {

    @Override
    public ProcessSearchViewType getType() {
        return ProcessSearchViewType.PROCESS;
    }

    @Override
    public SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId) {
        // Process columns are shown and activity columns hidden; extras and process variables
        // start empty, the latter tied to the definition.
        return SearchFormModelDto.builder()
                .processDetailsSearchModel(processDetails(true))
                .activityDetailsSearchModel(activityDetails(false))
                .extrasSearchModel(new ExtrasSearchModelDto(new ValueSearchModelDtoBuilder().build(), new ValueSearchModelDtoBuilder().build()))
                .processVariablesSearchModel(new ProcessVariablesSearchModelDto(new ArrayList<>(), processDefId, false))
                .dynamicView(true)
                .build();
    }

    static ProcessDetailsSearchModelDto processDetails(boolean shown) {
        // An unpositioned first model, never shown, comes before positions 1 to 7; position 5
        // alone sorts descending.
        return new ProcessDetailsSearchModelDto(new ValueSearchModelDtoBuilder().build(), column(shown, 1).build(), column(shown, 2).build(),
                column(shown, 3).build(), column(shown, 4).build(), column(shown, 5).withSortDirection(SortDirection.DESC).build(),
                column(shown, 6).build(), column(shown, 7).build());
    }

    static ActivityDetailsSearchModelDto activityDetails(boolean shown) {
        // Positions 1 to 6, with the fourth sorted descending, then an unpositioned model and two
        // false flags.
        return new ActivityDetailsSearchModelDto(column(shown, 1).build(), column(shown, 2).build(), column(shown, 3).build(),
                column(shown, 4).withSortDirection(SortDirection.DESC).build(), column(shown, 5).build(), column(shown, 6).build(),
                new ValueSearchModelDtoBuilder().build(), false, false);
    }

    private static ValueSearchModelDtoBuilder column(boolean shown, int position) {
        ValueSearchModelDtoBuilder builder = new ValueSearchModelDtoBuilder().withPosition(position);
        // Visibility is all that shown changes: column(false, 5) keeps position 5 but shows
        // neither column nor filter, while column(true, 5) shows both.
        return shown ? builder.withShowColumn().withShowFilter() : builder;
    }
}

package com.valdador.pwfl.web.controller.api.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity of a process definition: its id and its translated name.
 */
@Getter
@AllArgsConstructor
public class ActivityDefinitionIdAndNameDto {
    private String activityDefinitionId;
    private String activityName;
}

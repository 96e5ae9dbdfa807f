/*
 * Mutable carrier for one activity's assignment state. Lombok generates getters, setters, a
 * builder and both empty and all-field constructors, so it can be filled field by field or all at
 * once.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(setterPrefix = "")
@NoArgsConstructor
@AllArgsConstructor
public class ActivityAssignmentDto {

    private String activityId;
    private String activityName;
    private long assignDate;
    private boolean assigned;
    private String assignees;
    private List<String> assigneesLogins;
}

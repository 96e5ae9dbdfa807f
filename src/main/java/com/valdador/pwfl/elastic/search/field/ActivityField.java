/*
 * Lists the activity attributes a search can target, each pairing a dotted path into the
 * activityDetails part of the indexed document with a second id string.
 */
package com.valdador.pwfl.elastic.search.field;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ActivityField implements SearchField {
    ID("activityDetails.activityId", "taskid"),
    ACTIVITY_DEF_ID("activityDetails.activityDefId", ""),
    NAME("activityDetails.name", "taskName"),
    STATE("activityDetails.state", "taskStateSelect"),
    /**
     * PERFORMER, PERFORMER_NAME and PERFORMER_ID share the id taskUser, so a lookup by id alone
     * cannot tell them apart; several other constants leave the id empty.
     */
    PERFORMER("activityDetails.assignments", "taskUser"),
    PERFORMER_NAME("activityDetails.assignments.userName", "taskUser"),
    PERFORMER_ID("activityDetails.assignments.userId", "taskUser"),
    ACTIVATED_DATE("activityDetails.activatedDate", "taskStart"),
    END_DATE("activityDetails.endDate", "taskFinish"),
    DEADLINE_DATE("activityDetails.deadlines.date", "taskDeadline"),
    DEADLINE_NAME("activityDetails.deadlines.name", "taskDeadlineName"),
    EMPTY_PERFORMER("activityDetails.performer", ""),
    REPLACEMENTS("activityDetails.replacements", "");

    @Getter
    private final String fieldName;

    @Getter
    private final String id;
}

/*
 * Holds a snapshot of one history activity. It copies five text fields from a HistoryVariable when
 * it is built and never changes them afterwards.
 */
package com.valdador.pwfl.form.dto.history;

import com.talrarex.util.HistoryVariable;

import lombok.Getter;

/**
 * One activity of a process's history as the process API hands it on.
 */
@Getter
public class HistoryDto {
    private final String activityName;
    private final String activityCreateTime;
    private final String activityFinishTime;
    private final String activityPerformer;
    private final String activityState;

    /**
     * Reads each getter once; later changes to the source HistoryVariable do not reach this DTO.
     */
    public HistoryDto(HistoryVariable history) {
        activityName = history.getActivityName();
        activityCreateTime = history.getActivityCreateTime();
        activityFinishTime = history.getActivityFinishTime();
        activityPerformer = history.getActivityPerformer();
        activityState = history.getActivityState();
    }
}

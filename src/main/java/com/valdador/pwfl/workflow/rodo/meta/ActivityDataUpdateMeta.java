/*
 * Extends the process update metadata with activity identifiers and an activity state.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.activity.ActivityState;

import lombok.Data;

@Data
public class ActivityDataUpdateMeta extends ProcessDataUpdateMeta {

    private String activityId;
    private String activityDefId;
    private Long activityObjectId;
    private ActivityState activityState;

    /**
     * Because this method exists, Lombok generates no other setActivityState. The state can
     * therefore only be set by parsing its raw string through ActivityState.getState.
     */
    public void setActivityState(String rawState) {
        this.activityState = ActivityState.getState(rawState);
    }
}

package com.talrarex.database.workflow.activities;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The newest status of an activity (pm_activity_status) with the names of the activity and its
 * process and the time the activity was created, as the list of a user's task statuses shows it.
 */
@Getter
@Setter
public class ActivityStatusExtended {

    private String processId;
    private String activityId;
    private String activityName;
    private String processName;
    private Date createDate;
    private Integer statusType;
}

/*
 * Immutable holder for one activity's details, filled through the Lombok builder. Because every
 * field is final, @Data gives getters, equals, hashCode and toString but no setters. Any field
 * left out of the builder stays null.
 */
package com.valdador.pwfl.indexer.workflow.activity.model;

import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.activityreplacement.mode.ActivityReplacement;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class ActivityDetails {

    private final String activityId;
    private final String activityDefId;
    private final Map<String, String> name;
    private final Map<String, String> description;
    private final ActivityState state;
    private final List<UserModel> assignments;
    private final Long version;
    private final List<ActivityDeadline> deadlines;
    private final Date activatedDate;
    private final Date endDate;
    private final List<ActivityReplacement> replacements;
    private final String performer;
}

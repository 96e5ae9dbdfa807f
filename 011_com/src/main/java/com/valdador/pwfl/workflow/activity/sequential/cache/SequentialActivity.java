/*
 * Models one entry in a sequence of workflow activities as a singly linked node. Each node holds a
 * process id, an activity id, an accepted flag and an optional link to the next entry. Lookups
 * walk the chain recursively, one call per node, starting at this node and moving forward.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.beans.ConstructorProperties;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash use only the two ids, so the accepted flag and the link never affect matching
 * in collections.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"processId", "activityId"})
public class SequentialActivity {

    @NonNull
    private String processId;
    @NonNull
    private String activityId;
    private Boolean accepted = false;
    // Lombok's setter is disabled here so the custom setter below can wrap the value; passing null
    // clears the link.
    @Setter(AccessLevel.NONE)
    private Optional<SequentialActivity> nextActivity = Optional.empty();

    @ConstructorProperties({"processId", "activityId"})
    public SequentialActivity(@NonNull String processId, @NonNull String activityId) {
        this.processId = processId;
        this.activityId = activityId;
    }

    public void setNextActivity(SequentialActivity nextActivity) {
        this.nextActivity = Optional.ofNullable(nextActivity);
    }

    public boolean matches(SequentialActivity activity) {
        return findMatching(activity).isPresent();
    }

    // Checks this node, then each later node by id, and returns the first match; nodes before this
    // one are never searched.
    public Optional<SequentialActivity> findMatching(SequentialActivity activity) {
        if (matchesThis(activity.getProcessId(), activity.getActivityId())) {
            return Optional.of(this);
        } else if (nextActivity.isPresent()) {
            return nextActivity.get().findMatching(activity);
        }
        return Optional.empty();
    }

    public SequentialActivity findLast() {
        if (nextActivity.isPresent()) {
            return nextActivity.get().findLast();
        } else {
            return this;
        }
    }

    private boolean matchesThis(String processId, String activityId) {
        return this.processId.equals(processId) && this.activityId.equals(activityId);
    }
}

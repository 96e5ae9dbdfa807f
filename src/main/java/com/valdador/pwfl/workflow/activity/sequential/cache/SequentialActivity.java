/*
 * Models one activity as a node in a singly linked chain keyed by process ID and activity ID. Each
 * lookup recurses down nextActivity from the node it is called on. Equality ignores the accepted
 * flag and the link, so two nodes with the same IDs are equal.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@EqualsAndHashCode(exclude = {"accepted", "nextActivity"})
@RequiredArgsConstructor
public class SequentialActivity {
    @NonNull
    private String processId;
    @NonNull
    private String activityId;
    private Boolean accepted = false;
    private Boolean existsInView = true;
    private Optional<SequentialActivity> nextActivity = Optional.empty();

    public void setNextActivity(SequentialActivity nextActivity) {
        // A null argument becomes an empty Optional, which ends the chain at this node.
        this.nextActivity = Optional.ofNullable(nextActivity);
    }

    public boolean matches(SequentialActivity activity) {
        return findMatching(activity).isPresent();
    }

    // Checks this node first and then each following node, so in a chain A to B, a search for B's
    // IDs returns B itself.
    public Optional<SequentialActivity> findMatching(SequentialActivity activity) {
        if (matchesThis(activity.getProcessId(), activity.getActivityId())) {
            return Optional.of(this);
        }

        if (nextActivity.isPresent()) {
            return nextActivity.get().findMatching(activity);
        }

        return Optional.empty();
    }

    public Optional<SequentialActivity> findLastNotAccepted() {
        // Returns the nearest node, starting here, that is not yet accepted.
        if (!accepted) {
            return Optional.of(this);
        }
        if (nextActivity.isPresent()) {
            return nextActivity.get().findLastNotAccepted();
        }

        return Optional.empty();
    }

    // Follows links until a node has no successor, which may be this node.
    public SequentialActivity findLast() {
        if (nextActivity.isPresent()) {
            return nextActivity.get().findLast();
        }
        return this;
    }

    private boolean matchesThis(String processId, String activityId) {
        return this.processId.equals(processId) && this.activityId.equals(activityId);
    }
}

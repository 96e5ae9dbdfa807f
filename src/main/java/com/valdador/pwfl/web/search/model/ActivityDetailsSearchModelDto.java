/*
 * Serializable search criteria for activity details: seven value filters plus two flags that limit
 * results to activities to open or to the user's own. clone gives the copy its own clones of each
 * filter instead of shared references.
 */
package com.valdador.pwfl.web.search.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name", "performer", "state", "createdDate", "finishedDate", "deadlineTimeDays", "deadlineName", "onlyActivitiesToOpen", "onlyMyActivities"})))
@NoArgsConstructor
public class ActivityDetailsSearchModelDto implements Serializable, Cloneable {

    // These initializers apply to the no-args constructor only; without @Builder.Default, the
    // builder leaves unset filters null.
    private ValueSearchModelDto name = new ValueSearchModelDto();
    private ValueSearchModelDto performer = new ValueSearchModelDto();
    private ValueSearchModelDto state = new ValueSearchModelDto();
    private ValueSearchModelDto createdDate = new ValueSearchModelDto();
    private ValueSearchModelDto finishedDate = new ValueSearchModelDto();
    private ValueSearchModelDto deadlineTimeDays = new ValueSearchModelDto();
    private ValueSearchModelDto deadlineName = new ValueSearchModelDto();

    private boolean onlyActivitiesToOpen;
    private boolean onlyMyActivities;

    @Override
    protected ActivityDetailsSearchModelDto clone() throws CloneNotSupportedException {
        // super.clone already copies the two boolean flags; each filter reference is then replaced
        // with its own clone.
        ActivityDetailsSearchModelDto clone = (ActivityDetailsSearchModelDto) super.clone();
        clone.setName(name.clone());
        clone.setPerformer(performer.clone());
        clone.setState(state.clone());
        clone.setCreatedDate(createdDate.clone());
        clone.setFinishedDate(finishedDate.clone());
        clone.setDeadlineTimeDays(deadlineTimeDays.clone());
        clone.setDeadlineName(deadlineName.clone());

        return clone;
    }
}

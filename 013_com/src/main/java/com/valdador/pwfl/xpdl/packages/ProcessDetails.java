/*
 * Holds the data of one process definition within a package. Equality and hash use only
 * processDefinitionId, so two instances with the same id match in sets even when their other
 * fields differ. ConstructorProperties lets bean-aware frameworks map named properties onto
 * constructor arguments.
 */
package com.valdador.pwfl.xpdl.packages;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
@EqualsAndHashCode(of = "processDefinitionId")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processDefinitionId",
        "participantIds", "variablesSize", "variableDefinitions", "subflowIds", "activityDetails"})))
public class ProcessDetails {

    // Lombok's NonNull makes the constructors and the setter throw NullPointerException on null.
    @NonNull
    private String processDefinitionId;
    private Set<String> participantIds;

    // The default of 0 survives only the single-argument constructor; the all-args constructor
    // overwrites it, with null if that is passed.
    private Long variablesSize = 0L;
    private List<VariableDefinitionValue> variableDefinitions;

    private Set<String> subflowIds;
    private List<ActivityDetails> activityDetails;

    @ConstructorProperties({"processDefinitionId"})
    public ProcessDetails(@NonNull String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

}

/*
 * Immutable holder of one activity definition id, which can be built by property name through
 * ConstructorProperties.
 */
package com.valdador.pwfl.xpdl.packages;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("activityDefinitionId")))
public class ActivityDetails {
    private final String activityDefinitionId;
}

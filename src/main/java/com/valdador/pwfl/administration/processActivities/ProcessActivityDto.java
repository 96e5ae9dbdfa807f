/*
 * Carries one activity's id, name, translated name and description.
 */
package com.valdador.pwfl.administration.processActivities;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Class represents Plus WorkFlow process activity
 */

@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"activityId", "activityName", "activityTranslatedName", "activityDescription"})))
@NoArgsConstructor
@Setter
public class ProcessActivityDto {

    // Field order must match the names in @ConstructorProperties, since the all-args constructor
    // takes its arguments in this order.
    private String activityId;
    private String activityName;
    private String activityTranslatedName;
    private String activityDescription;

}

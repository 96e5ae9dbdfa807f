/*
 * Holds one activity from the deactivation JSON: its definition id, name, assigned flag and
 * assignment names. The names are read as group names when group is true.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public class ActivityTypeParamDto {

    private String activityDefId;
    private String name;
    private boolean assigned;
    private boolean group;
    private List<String> assignments;

}

/*
 * Holds one process participant from the deactivation JSON, with its id, name and child
 * activities, as the middle level of the process tree.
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
public class ParticipantParamDto {

    private String id;
    private String name;
    private List<ActivityTypeParamDto> children;

}

/*
 * Plain data holder for one process definition in a package, with its name, description and
 * participant entries as children; Lombok generates the accessors, builder and both constructors.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcessTypeParamDto {

    private String packageId;
    private String processDefId;
    private String name;
    private String description;
    private List<ParticipantParamDto> children;

}

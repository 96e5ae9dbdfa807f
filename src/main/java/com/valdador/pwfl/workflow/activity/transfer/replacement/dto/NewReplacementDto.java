/*
 * Carries the fields for creating a mapping; type holds a UserInfoType constant name as text,
 * which Replacement.from converts.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NewReplacementDto {

    private String processDefId;
    private String variableId;
    private String type;

}

/*
 * Mutable description of one process field shown with a user activity: its raw name, a translated
 * display name, its value as a string and its extended variable type.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.variable.type.ExtendedVariableType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(setterPrefix = "")
@NoArgsConstructor
@AllArgsConstructor
public class UserActivityProcessFieldDto {

    private String name;
    private String translatedName;
    private String value;
    private ExtendedVariableType extendedVariableType;

}

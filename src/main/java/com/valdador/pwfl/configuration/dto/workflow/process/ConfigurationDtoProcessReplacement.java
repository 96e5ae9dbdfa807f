package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A replacement of a process.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessReplacement extends ConfigurationDtoConfigObject {

    private String name;
    /** Which of the user's details replaces the variable (UserInfoType). */
    private String type;
}

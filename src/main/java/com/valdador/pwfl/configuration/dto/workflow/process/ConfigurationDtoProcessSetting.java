/*
 * Holds one process setting as a name and a value, both strings, and leaves any parsing to the
 * code that reads it.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A setting of a process.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessSetting extends ConfigurationDtoConfigObject {

    private String name;
    private String value;
}

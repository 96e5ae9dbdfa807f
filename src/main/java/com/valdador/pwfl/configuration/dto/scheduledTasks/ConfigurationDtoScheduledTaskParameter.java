/*
 * Carries one parameter of a scheduled task as three strings, its name, type name and value, with
 * no parsing done here.
 */
package com.valdador.pwfl.configuration.dto.scheduledTasks;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A parameter of a scheduled task.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoScheduledTaskParameter extends ConfigurationDtoConfigObject {

    private String name;
    private String parameterType;
    private String value;
}

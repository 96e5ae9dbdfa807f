package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A mark that a search view shows on results whose variable has a given value.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewVariableDistinguish extends ConfigurationDtoConfigObject {

    private String variableId;
    private String variableName;
    private String variableValue;
    private String variableValue2;
    private String variableFormat;
    private String variableViewType;
    private String color;
    private ConfigurationDtoEditableProperty imagePath;
}

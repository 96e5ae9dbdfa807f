/*
 * Copies one parameter's definition into plain values for the user interface; fromParameters maps
 * a list of definitions keeping its order. The type is given by its name, and the array flag is
 * true only when the type is an ArrayType.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.translation.LocalizedString;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A parameter's definition as the user interface reads it: its type by name and its translated texts.
 */
@Getter
public class ParameterDefinitionDto {

    private final String id;
    private final String name;
    private final String description;
    private final String type;
    private final boolean optional;
    private final boolean array;

    public ParameterDefinitionDto(ParameterDefinition<?> parameter) {
        this.id = parameter.getId();
        this.name = LocalizedString.getOrEmpty(parameter.getName());
        this.description = LocalizedString.getOrEmpty(parameter.getDescription());
        // The type must be set; ParameterBuilder.create refuses a parameter without one.
        this.type = parameter.getType().name();
        this.optional = parameter.isOptional();
        this.array = parameter.isArray();
    }

    public static List<ParameterDefinitionDto> fromParameters(List<ParameterDefinition<?>> parameters) {
        return parameters.stream().map(ParameterDefinitionDto::new).collect(Collectors.toList());
    }
}

/*
 * Flattens a definition into plain strings and lists for the user interface: translated name and
 * description, category names and converted parameters. All values are read once at construction,
 * so the object does not follow later changes to the definition.
 */
package com.valdador.pwfl.component;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A component's definition as the user interface reads it.
 */
@Getter
public class ComponentDefinitionDto {

    private final String id;
    private final String name;
    private final String description;
    private final List<String> categories;
    private final List<ParameterDefinitionDto> parameters;

    public ComponentDefinitionDto(ComponentDefinition definition) {
        this.id = definition.getId();
        this.name = definition.getName();
        this.description = definition.getDescription();
        // Category names keep the order of the definition's array.
        this.categories = Arrays.stream(definition.getCategories()).map(Category::getName).collect(Collectors.toList());
        this.parameters = ParameterDefinitionDto.fromParameters(definition.getParameters());
    }
}

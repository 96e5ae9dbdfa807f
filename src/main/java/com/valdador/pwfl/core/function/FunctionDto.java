/*
 * Plain view of one function override for transfer. The constructor copies name, description and
 * the deprecation data, turns the return type and accessibility enums into their constant names,
 * and converts the parameters to parameter DTOs. Getters and setters expose each field unchanged.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.ParameterDefinitionDto;

import java.util.List;

public class FunctionDto {
    private String name;
    private String description;
    /**
     * Holds the enum constant name produced by name(), not a display label.
     */
    private String returnType;
    private String accessibility;
    private List<ParameterDefinitionDto> parameters;
    /**
     * Boxed Boolean, so a setter can store null, although the constructor always fills it from the
     * override.
     */
    private Boolean deprecated;
    private String replacement;
    private String deprecationDescription;

    /**
     * getReturnType() and getAccessibility() on the override must be non-null, or calling name()
     * on them throws NullPointerException. The parameter list is rebuilt through
     * ParameterDefinitionDto.fromParameters rather than shared with the override.
     */
    public FunctionDto(FunctionOverride function) {
        this.name = function.getName();
        this.description = function.getDescription();
        this.returnType = function.getReturnType().name();
        this.accessibility = function.getAccessibility().name();
        this.parameters = ParameterDefinitionDto.fromParameters(function.getParameters());
        this.deprecated = function.isDeprecated();
        this.replacement = function.getReplacement();
        this.deprecationDescription = function.getDeprecationDescription();
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getReturnType() {
        return this.returnType;
    }

    public String getAccessibility() {
        return this.accessibility;
    }

    public List<ParameterDefinitionDto> getParameters() {
        return this.parameters;
    }

    public Boolean getDeprecated() {
        return this.deprecated;
    }

    public String getReplacement() {
        return this.replacement;
    }

    public String getDeprecationDescription() {
        return this.deprecationDescription;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setReturnType(final String returnType) {
        this.returnType = returnType;
    }

    public void setAccessibility(final String accessibility) {
        this.accessibility = accessibility;
    }

    public void setParameters(final List<ParameterDefinitionDto> parameters) {
        this.parameters = parameters;
    }

    public void setDeprecated(final Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setReplacement(final String replacement) {
        this.replacement = replacement;
    }

    public void setDeprecationDescription(final String deprecationDescription) {
        this.deprecationDescription = deprecationDescription;
    }
}

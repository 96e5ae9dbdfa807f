/*
 * Flattens one function override into plain strings, booleans and parameter DTOs so it can be
 * serialized; the constructor reads every value from the override once, and each setter can
 * replace its field afterwards.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.ParameterDefinitionDto;

import java.util.List;

public class FunctionDto {

    private String name;
    private String description;
    private String returnType;
    private String accessibility;
    private List<ParameterDefinitionDto> parameters;
    private Boolean deprecated;
    private String replacement;

    /**
     * Return type and accessibility are stored as the strings from their name() calls, so
     * accessibility ALL becomes "ALL"; the parameter list is rebuilt through
     * ParameterDefinitionDto.fromParameters instead of keeping the override's own list.
     */
    public FunctionDto(FunctionOverride function) {
        this.name = function.getName();
        this.description = function.getDescription();
        this.returnType = function.getReturnType().name();
        this.accessibility = function.getAccessibility().name();
        this.parameters = ParameterDefinitionDto.fromParameters(function.getParameters());
        // The primitive flag is boxed here, so a DTO built by this constructor never holds null
        // for deprecated; only setDeprecated(null) can produce that.
        this.deprecated = function.isDeprecated();
        this.replacement = function.getReplacement();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getAccessibility() {
        return accessibility;
    }

    public List<ParameterDefinitionDto> getParameters() {
        return parameters;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setAccessibility(String accessibility) {
        this.accessibility = accessibility;
    }

    public void setParameters(List<ParameterDefinitionDto> parameters) {
        this.parameters = parameters;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }
}

/*
 * Mutable transfer object holding a distinction's display settings as plain strings and a view id,
 * with the icon as text. It has the implicit no-argument constructor and a getter and setter per
 * field, and it mirrors DistinctionDto except for how the icon is held.
 */
package com.valdador.pwfl.distinction.dto;

import com.valdador.pwfl.distinction.domain.Condition;

import java.util.List;

public class DistinctionBase64 {

    /**
     * Boxed Long, so it stays null until set, unlike a primitive that would default to zero.
     */
    private Long viewId;
    private String variableId;
    private String variableName;
    private String displayType;
    private String displayFormat;
    private String color;
    private String backgroundColor;
    /**
     * Shared by reference: the getter returns the stored list itself, so changes made through it
     * alter this object's state.
     */
    private List<Condition> conditions;
    /**
     * Held as text; nothing in this class checks or converts its content.
     */
    private String base64Icon;

    public Long getViewId() {
        return viewId;
    }

    public String getVariableId() {
        return variableId;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public String getColor() {
        return color;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public String getBase64Icon() {
        return base64Icon;
    }

    public void setViewId(final Long viewId) {
        this.viewId = viewId;
    }

    public void setVariableId(final String variableId) {
        this.variableId = variableId;
    }

    public void setVariableName(final String variableName) {
        this.variableName = variableName;
    }

    public void setDisplayType(final String displayType) {
        this.displayType = displayType;
    }

    public void setDisplayFormat(final String displayFormat) {
        this.displayFormat = displayFormat;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setBackgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Stores the caller's list as given, without copying, so later changes by the caller remain
     * visible here.
     */
    public void setConditions(final List<Condition> conditions) {
        this.conditions = conditions;
    }

    public void setBase64Icon(final String base64Icon) {
        this.base64Icon = base64Icon;
    }
}

/*
 * Mutable transfer object with the same display settings as DistinctionBase64, except that the
 * icon is kept as a byte array. Every field starts null and is filled through its setter; the
 * getters hand back the stored references.
 */
package com.valdador.pwfl.distinction.dto;

import com.valdador.pwfl.distinction.domain.Condition;

import java.util.List;

public class DistinctionDto {

    /**
     * Boxed Long, so an unset view id reads as null rather than zero.
     */
    private Long viewId;
    private String variableId;
    private String variableName;
    private String displayType;
    private String displayFormat;
    private String color;
    private String backgroundColor;
    private List<Condition> conditions;
    /**
     * Raw icon bytes, unlike the text form DistinctionBase64 uses.
     */
    private byte[] icon;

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

    /**
     * Returns the stored array itself, so writing into it changes this object's icon.
     */
    public byte[] getIcon() {
        return icon;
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

    public void setConditions(final List<Condition> conditions) {
        this.conditions = conditions;
    }

    /**
     * Keeps the caller's array reference; later edits by the caller show through getIcon.
     */
    public void setIcon(final byte[] icon) {
        this.icon = icon;
    }
}

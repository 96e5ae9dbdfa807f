/*
 * Immutable value object that ties one variable, identified by VariableId, to how it is displayed
 * in a view: display type, format, matching value, text and background colours and an icon. Lombok
 * supplies only getters, so every field keeps the value the constructor was given.
 */
package com.valdador.pwfl.distinction.domain;

import com.valdador.pwfl.distinction.VariableDistinguishDisplayFormat;
import com.valdador.pwfl.distinction.VariableDistinguishDisplayType;

import lombok.Getter;

import java.beans.ConstructorProperties;

/**
 * Lombok generates a getter per field; because every field is final and no setters exist, an
 * instance cannot change after construction.
 */
@Getter
public final class Distinction {
    private final VariableId variableId;
    private final VariableDistinguishDisplayType variableViewType;
    private final VariableDistinguishDisplayFormat variableFormat;
    private final VariableValue variableValue;
    private final ViewId viewId;
    private final DistinctionColor color;
    private final DistinctionColor backgroundColor;
    private final DistinctionIcon distinctionIcon;

    /**
     * These names must follow the constructor's parameter order, since bean tooling reading this
     * annotation maps properties to arguments by position; reordering parameters without updating
     * the list would silently swap values.
     */
    @ConstructorProperties({"variableId","variableViewType","variableFormat","variableValue","viewId","color","backgroundColor","distinctionIcon"})
    public Distinction(final VariableId variableId, final VariableDistinguishDisplayType variableViewType, final VariableDistinguishDisplayFormat variableFormat, final VariableValue variableValue, final ViewId viewId, final DistinctionColor color, final DistinctionColor backgroundColor, final DistinctionIcon distinctionIcon) {
        // No argument is null-checked, so any field may be null.
        this.variableId = variableId;
        this.variableViewType = variableViewType;
        this.variableFormat = variableFormat;
        this.variableValue = variableValue;
        this.viewId = viewId;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.distinctionIcon = distinctionIcon;
    }

}

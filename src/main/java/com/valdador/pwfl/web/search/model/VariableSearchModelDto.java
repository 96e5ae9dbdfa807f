package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The search settings of one process variable, by its id and name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VariableSearchModelDto implements Serializable, Cloneable {
    private String id;
    private String name;
    private ValueSearchModelDto value;

    /**
     * The value is cloned, so the copy shares no mutable state.
     */
    @Override
    protected VariableSearchModelDto clone() throws CloneNotSupportedException {
        VariableSearchModelDto cloned = (VariableSearchModelDto) super.clone();
        cloned.setValue(value.clone());
        return cloned;
    }
}

/*
 * Holds the criteria for one searched value: a single value, a list, or a from/to range; Jackson
 * skips the combo fields and keeps the is-prefixed flag names.
 */
package com.valdador.pwfl.web.search.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ValueSearchModelDto implements Serializable, Cloneable {
    /**
     * Only the no-arg constructor applies these empty defaults; the builder and all-args
     * constructor keep what they are given, null when unset.
     */
    private String[] values = new String[0];
    private String value;
    private String from;
    private String to;
    @JsonIgnore
    private String[] comboValues = new String[0];
    private String type;
    private String subType;
    @JsonProperty("isRangeActive")
    private boolean isRangeActive;
    @JsonIgnore
    private boolean isComboType;
    @JsonProperty("isArray")
    private boolean isArray;
    private ExtraValueSearchModelDto extraValueSearchModel;

    public ValueSearchModelDto() {
        this.extraValueSearchModel = new ExtraValueSearchModelDto();
    }

    @Override
    protected ValueSearchModelDto clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the arrays stay shared with the original;
        // extraValueSearchModel must be non-null here.
        ValueSearchModelDto cloned = (ValueSearchModelDto) super.clone();
        cloned.setExtraValueSearchModel(this.extraValueSearchModel.clone());
        return cloned;
    }

    /**
     * An empty or null values array alone gives false; type and the flags are never consulted.
     */
    public boolean hasAnyValue() {
        return (this.values != null && this.values.length > 0)
                || this.value != null
                || this.from != null
                || this.to != null;
    }
}

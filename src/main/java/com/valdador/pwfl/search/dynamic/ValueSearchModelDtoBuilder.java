/*
 * Fluent builder for ValueSearchModelDto. Values start as empty arrays, nulls and false flags,
 * plus an extra model whose show flags are off. Each with-method sets one field and returns this,
 * and build passes every field to the all-args constructor. comboValues, subType, isComboType and
 * isArray have no setter, so they keep these starting values.
 */
package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.util.List;

public class ValueSearchModelDtoBuilder {

    private String[] values = new String[]{};
    private String value;
    private String from;
    private String to;
    private String[] comboValues = new String[]{};
    private String type;
    private String subType;
    private boolean isRangeActive;
    private boolean isComboType;
    private boolean isArray;

    /**
     * Display settings are changed in place by withShowColumn, withShowFilter, withPosition and
     * withSortDirection.
     */
    private ExtraValueSearchModelDto extraValueSearchModel = new ExtraValueSearchModelDto(false, false, null, 999, 999, false, false);

    public ValueSearchModelDtoBuilder withShowColumn(){
        extraValueSearchModel.setShowColumn(true);
        return this;
    }

    public ValueSearchModelDtoBuilder withShowFilter(){
        extraValueSearchModel.setShowFilter(true);
        return this;
    }

    /**
     * The single value and the values array are separate fields; setting one leaves the other
     * unchanged and build passes both.
     */
    public ValueSearchModelDtoBuilder withFilter(String value){
        this.value = value;
        return this;
    }

    public ValueSearchModelDtoBuilder withFilter(String[] values){
        this.values = values;
        return this;
    }

    /**
     * A null list throws NullPointerException.
     */
    public ValueSearchModelDtoBuilder withFilter(List<String> values){
        this.values = values.toArray(new String[]{});
        return this;
    }

    /**
     * Setting either bound switches range mode on; a later withRangeActive(false) switches it off
     * again, so call order matters.
     */
    public ValueSearchModelDtoBuilder withFromFilter(String from){
        this.from = from;
        this.isRangeActive = true;
        return this;
    }

    public ValueSearchModelDtoBuilder withToFilter(String to){
        this.to = to;
        this.isRangeActive = true;
        return this;
    }

    public ValueSearchModelDtoBuilder withPosition(Integer position){
        extraValueSearchModel.setPosition(position);
        return this;
    }

    public ValueSearchModelDtoBuilder withSortDirection(SortDirection sortDirection){
        // Stores the enum constant's name; a null direction throws NullPointerException.
        extraValueSearchModel.setSortDirection(sortDirection.name());
        return this;
    }

    public ValueSearchModelDtoBuilder withRangeActive(boolean rangeActive){
        isRangeActive = rangeActive;
        return this;
    }

    public ValueSearchModelDtoBuilder withType(String type){
        this.type = type;
        return this;
    }

    public ValueSearchModelDto build(){
        return new ValueSearchModelDto(values, value, from, to, comboValues, type, subType, isRangeActive, isComboType, isArray, extraValueSearchModel);
    }
}

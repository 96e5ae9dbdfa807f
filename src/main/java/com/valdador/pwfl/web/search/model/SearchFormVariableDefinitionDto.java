/*
 * Describes one variable offered on the search form: its id, name, raw and extended types, and
 * whether it is an array or a combo with a list of allowed values.
 */
package com.valdador.pwfl.web.search.model;

import com.valdador.pwfl.search.results.AdvanceSearchVariableType;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchFormVariableDefinitionDto {
    private String id;
    private String name;
    private String rawType;
    private String rawSubType;
    private AdvanceSearchVariableType extendedType;
    private Boolean isComboType = false;
    private List<String> comboValues = new LinkedList<>();
    private Boolean isArray = false;

    public SearchFormVariableDefinitionDto() {
    }
}

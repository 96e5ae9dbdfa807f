/*
 * Converts a view's search variable rows to configuration DTOs and back, copying the name, both
 * values, sort type, position, and the active and uppercase flags unchanged. The search mode is
 * the one field that changes type: the enum becomes its toString text in the DTO and is turned
 * back with SearchMode.getEnum. The two conversions must therefore stay in step for a round trip
 * to keep the mode.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariable;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoViewVariableConverter {

    public static List<ConfigurationDtoViewVariable> convertToDto(List<AdvanceSearchVariableTable> viewsVars){
        return viewsVars.stream().map(ConfigurationDtoViewVariableConverter::convertToDto).collect(Collectors.toList());
    }

    public static ConfigurationDtoViewVariable convertToDto(AdvanceSearchVariableTable viewsVar){
        ConfigurationDtoViewVariable dto = new ConfigurationDtoViewVariable();
        dto.setName(viewsVar.getName());
        dto.setValue(viewsVar.getValue());
        dto.setValue2(viewsVar.getValue2());
        dto.setSortType(viewsVar.getSortType());
        dto.setPosition(viewsVar.getPosition());
        dto.setActive(viewsVar.getActive());
        dto.setUppercase(viewsVar.getUppercase());
        // A null search mode is skipped rather than converted, which leaves the DTO's mode at
        // whatever its constructor set.
        if(viewsVar.getSearchMode() != null) {
            dto.setSearchMode(viewsVar.getSearchMode().toString());
        }
        return dto;
    }

    public static List<AdvanceSearchVariableTable> convertToEntity(List<ConfigurationDtoViewVariable> dto){
        return dto.stream().map(ConfigurationDtoViewVariableConverter::convertToEntity).collect(Collectors.toList());
    }

    public static AdvanceSearchVariableTable convertToEntity(ConfigurationDtoViewVariable dto){
        AdvanceSearchVariableTable viewVar = new AdvanceSearchVariableTable();
        viewVar.setName(dto.getName());
        viewVar.setValue(dto.getValue());
        viewVar.setValue2(dto.getValue2());
        viewVar.setSortType(dto.getSortType());
        viewVar.setPosition(dto.getPosition());
        viewVar.setActive(dto.getActive());
        viewVar.setUppercase(dto.getUppercase());
        // The same guard applies on the way back: with no mode text in the DTO, getEnum is not
        // called and the entity keeps its constructor default.
        if(dto.getSearchMode() != null) {
            viewVar.setSearchMode(SearchMode.getEnum(dto.getSearchMode()));
        }
        return viewVar;
    }
}

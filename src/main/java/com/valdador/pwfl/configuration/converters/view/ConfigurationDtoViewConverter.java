/*
 * Maps rows of the user search view table to configuration DTOs and back. Nine values cross in
 * both directions. Toward the DTO, the view name, access level and owner user name go through the
 * constructor and the other six through setters, while the entity receives all nine through
 * setters. Lists converted to DTOs are sorted by display value, and lists converted to entities
 * keep their order.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoViewConverter {

    public static List<ConfigurationDtoView> convertToDto(List<UserSearchViewTable> views){
        // Sorting happens after conversion and compares each DTO's metadata display value, so a
        // null display value throws NullPointerException during the sort.
        return views.stream().map(ConfigurationDtoViewConverter::convertToDto).sorted(Comparator.comparing(v->v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoView convertToDto(UserSearchViewTable view){
        ConfigurationDtoView dto = new ConfigurationDtoView(view.getViewName(), view.getAccessLevel(), view.getUserName());
        dto.setViewDescr(view.getViewDescr());
        dto.setSource(view.getSource());
        dto.setValues(view.getValues());
        dto.setShowFormOnResult(view.getShowFormOnResult());
        dto.setAcceptManyTasks(view.getAcceptManyTasks());
        dto.setShowSearchResultOnResult(view.getShowSearchResultOnResult());
        return dto;
    }

    public static List<UserSearchViewTable> convertToEntity(List<ConfigurationDtoView> dto){
        return dto.stream().map(ConfigurationDtoViewConverter::convertToEntity).collect(Collectors.toList());
    }

    public static UserSearchViewTable convertToEntity(ConfigurationDtoView dto){
        UserSearchViewTable view = new UserSearchViewTable();
        view.setViewName(dto.getViewName());
        view.setViewDescr(dto.getViewDescr());
        view.setAccessLevel(dto.getAccessLevel());
        view.setSource(dto.getSource());
        view.setUserName(dto.getUserName());
        view.setValues(dto.getValues());
        view.setShowFormOnResult(dto.getShowFormOnResult());
        view.setAcceptManyTasks(dto.getAcceptManyTasks());
        view.setShowSearchResultOnResult(dto.getShowSearchResultOnResult());
        return view;
    }
}

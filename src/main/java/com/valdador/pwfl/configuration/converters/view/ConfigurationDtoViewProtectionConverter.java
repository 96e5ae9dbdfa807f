/*
 * Copies the share user id and the group flag of each view protection row to its DTO and back, one
 * object at a time or across a list. Neither list method sorts, so the output order equals the
 * input order, and an empty list yields an empty list.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtection;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoViewProtectionConverter {

    public static List<ConfigurationDtoViewProtection> convertToDto(List<UserSearchViewProtectionTable> viewsProts){
        return viewsProts.stream().map(ConfigurationDtoViewProtectionConverter::convertToDto).collect(Collectors.toList());
    }

    public static ConfigurationDtoViewProtection convertToDto(UserSearchViewProtectionTable viewsProt){
        // Only these two values are copied, and the DTO's other state comes from its no-argument
        // constructor.
        ConfigurationDtoViewProtection dto = new ConfigurationDtoViewProtection();
        dto.setShareUserId(viewsProt.getShareUserId());
        dto.setIsGroup(viewsProt.getIsGroup());
        return dto;
    }

    public static List<UserSearchViewProtectionTable> convertToEntity(List<ConfigurationDtoViewProtection> dto){
        return dto.stream().map(ConfigurationDtoViewProtectionConverter::convertToEntity).collect(Collectors.toList());
    }

    public static UserSearchViewProtectionTable convertToEntity(ConfigurationDtoViewProtection dto){
        UserSearchViewProtectionTable viewProt = new UserSearchViewProtectionTable();
        viewProt.setShareUserId(dto.getShareUserId());
        viewProt.setIsGroup(dto.getIsGroup());
        return viewProt;
    }
}

/*
 * Exports every stored group as a DTO carrying its system rights, taken from the caller's shared
 * list of all rights. Unlike the user export, the result keeps the order returned by
 * UserGroupFinder.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportGroups {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationExportGroups.class);

    @Autowired
    private UserGroupFinder userGroupFinder;

    public List<ConfigurationDtoGroup> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoGroup> groupsDto = new ArrayList<>();
        final List<UserGroup> groups = userGroupFinder.getAll();
        for (UserGroup group : groups) {
            ConfigurationDtoGroup groupDto = ConfigurationDtoGroupConverter.convertToDto(group);

            groupDto.getRights().setList(getGroupRights(group, allRights));

            groupsDto.add(groupDto);
        }
        log.trace("[CONFIG TRANSFER] Groups {} loaded", groupsDto.stream().map(ConfigurationDtoGroup::getName).collect(Collectors.joining(", ")));
        return groupsDto;
    }

    /**
     * A right belongs to the group when its resource id equals the group name and its group flag
     * is set. Only type 0 rights at a system level are kept, the same filters as the user export
     * with the flag reversed.
     */
    private List<ConfigurationDtoRight> getGroupRights(UserGroup group, List<Right> allRights) {
        List<Right> groupRights = allRights.stream()
                .filter(r -> r.getResourceId().equals(group.getName()) && r.getGroup())
                .filter(r -> r.getType() == 0)
                .filter(r -> ConfigurationDtoRight.isSystemRight(r.getLevel()))
                .collect(Collectors.toList());

        return ConfigurationDtoRightConverter.convertToDto(groupRights);
    }
}

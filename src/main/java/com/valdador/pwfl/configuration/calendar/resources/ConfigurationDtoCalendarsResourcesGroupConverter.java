/*
 * Turns resource groups into export DTOs that name their parent group and carry only the group's
 * own shares, taken from a flat share list. The package-private name lookup and share mapping are
 * also called by the resource converter in this package.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Maps calendar resource groups to export DTOs: the parent group by name, and the shares of each
 * group by user and group name.
 */
public class ConfigurationDtoCalendarsResourcesGroupConverter {

    public static List<ConfigurationDtoCalendarResourceGroup> convertToDto(List<CalendarResourceGroup> groups, List<CalendarResourceShare> shares) {
        // The full group list goes along with each group, so a parent's name is found whatever
        // order the groups come in.
        return groups.stream().map(group -> convertToDto(group, groups, shares)).collect(Collectors.toList());
    }

    private static ConfigurationDtoCalendarResourceGroup convertToDto(CalendarResourceGroup group, List<CalendarResourceGroup> groups,
            List<CalendarResourceShare> shares) {
        ConfigurationDtoCalendarResourceGroup dto = new ConfigurationDtoCalendarResourceGroup();
        dto.setName(group.getName());
        dto.setDescription(group.getDescription());
        dto.setParentResourceGroup(groupName(group.getParentResourceGroupId(), groups));
        // A share belongs to the group only when it names no resource. A share that has both a
        // resource id and this group id is exported with that resource instead.
        dto.getShares().setList(shares.stream()
                .filter(share -> share.getResourceId() == null && Objects.equals(share.getResourceGroupId(), group.getId()))
                .map(ConfigurationDtoCalendarsResourcesGroupConverter::convertToDto)
                .collect(Collectors.toList()));
        return dto;
    }

    static String groupName(Long groupId, List<CalendarResourceGroup> groups) {
        // Linear search by id: the first group with that id wins, and an unknown id gives null,
        // not an error. The code calls group.getId().equals, so every group in the list needs a
        // non-null id.
        return groupId == null ? null : groups.stream().filter(group -> group.getId().equals(groupId))
                .map(CalendarResourceGroup::getName).findFirst().orElse(null);
    }

    /**
     * User name and group name are copied as they are, even when one of them is null.
     */
    static ConfigurationDtoCalendarShare convertToDto(CalendarResourceShare share) {
        ConfigurationDtoCalendarShare dto = new ConfigurationDtoCalendarShare();
        dto.setUser(share.getUsername());
        dto.setGroup(share.getGroup());
        return dto;
    }
}

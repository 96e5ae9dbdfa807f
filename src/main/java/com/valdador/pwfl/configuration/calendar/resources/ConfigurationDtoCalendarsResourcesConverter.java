/*
 * Builds one export DTO per calendar resource. It looks up the resource's group name in the given
 * group list and picks, from the flat share list, the shares whose resource id matches. Both the
 * name lookup and the share mapping come from the group converter, so the lists given to the group
 * export can be passed here as well.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Maps calendar resources to export DTOs: the group by name, the overlapping rule by its constant
 * name, and the shares of each resource by user and group name.
 */
public class ConfigurationDtoCalendarsResourcesConverter {

    public static List<ConfigurationDtoCalendarResource> convertToDto(List<CalendarResource> resources, List<CalendarResourceGroup> groups,
            List<CalendarResourceShare> shares) {
        return resources.stream().map(resource -> {
            ConfigurationDtoCalendarResource dto = new ConfigurationDtoCalendarResource();
            dto.setName(resource.getName());
            dto.setDescription(resource.getDescription());
            // Null when the resource has no group id or when that id is not among the given
            // groups.
            dto.setResourceGroup(ConfigurationDtoCalendarsResourcesGroupConverter.groupName(resource.getResourceGroupId(), groups));
            dto.setAllowOverlappingEvents(resource.getAllowOverlappingEvents() != null ? resource.getAllowOverlappingEvents().name() : null);
            // Ids are compared with Objects.equals, so null ids do not throw. The whole share list
            // is scanned once for each resource.
            dto.getShares().setList(shares.stream()
                    .filter(share -> Objects.equals(share.getResourceId(), resource.getId()))
                    .map(ConfigurationDtoCalendarsResourcesGroupConverter::convertToDto)
                    .collect(Collectors.toList()));
            return dto;
        }).collect(Collectors.toList());
    }
}

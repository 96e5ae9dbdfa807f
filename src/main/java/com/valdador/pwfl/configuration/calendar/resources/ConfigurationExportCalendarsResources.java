/*
 * Builds the calendar-resource part of a configuration export by reading resource groups,
 * resources and their shares from the three injected services and passing them to static
 * converters. Each method reads fresh data on every call and keeps no state between calls, so the
 * two methods may be called in any order.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ConfigurationExportCalendarsResources {

    private final CalendarResourceGroupService calendarResourceGroupService;
    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceShareService calendarResourceShareService;

    /**
     * Passes every group and the complete share list unfiltered, leaving any matching of shares to
     * groups to the converter.
     */
    public List<ConfigurationDtoCalendarResourceGroup> exportResourceGroups() {
        List<CalendarResourceGroup> resourcesGroups = calendarResourceGroupService.getCalendarResourceGroups();
        List<CalendarResourceShare> shares = calendarResourceShareService.getCalendarResourceShares();

        return ConfigurationDtoCalendarsResourcesGroupConverter.convertToDto(resourcesGroups, shares);
    }

    public List<ConfigurationDtoCalendarResource> exportResources() {
        // Only active resources are exported: a resource whose isInactive() is true is dropped
        // before conversion, while the groups and shares below stay unfiltered. For example, of
        // resource A (active) and resource B (inactive), only A reaches the converter.
        List<CalendarResource> resources = calendarResourceService.getCalendarResources().stream().filter(resource -> !resource.isInactive()).toList();
        List<CalendarResourceGroup> resourcesGroups = calendarResourceGroupService.getCalendarResourceGroups();
        List<CalendarResourceShare> shares = calendarResourceShareService.getCalendarResourceShares();

        return ConfigurationDtoCalendarsResourcesConverter.convertToDto(resources, resourcesGroups, shares);
    }

}

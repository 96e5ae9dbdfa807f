package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * Groups of calendar resources, nested under parent groups.
 */
public interface CalendarResourceGroupService extends EditableService<CalendarResourceGroupEntity, Long> {
    List<CalendarResourceGroup> getCalendarResourceGroups();

    CalendarResourceGroup getCalendarResourceGroup(Long id);

    CalendarResourceGroup createCalendarResourceGroup(CalendarResourceGroup calendarResourceGroup);

    CalendarResourceGroup updateCalendarResourceGroup(Long id, CalendarResourceGroup calendarResourceGroup);

    /**
     * A group that still holds resources or groups is kept.
     */
    void deleteCalendarResourceGroup(Long id);

    /**
     * The groups shared with the user or his groups, with every group under them.
     */
    List<CalendarResourceGroup> getCalendarResourceGroupsSeenByUser(String username);
}

package com.valdador.pwfl.calendar.resource.share;

import java.util.List;

/**
 * Who may book calendar resources: a resource is open to the users it is shared with, directly,
 * through one of their groups, or through a resource group above it.
 */
public interface CalendarResourceShareService {
    List<CalendarResourceShare> getCalendarResourceShares();

    /**
     * Takes the user and group by name and the resource or resource group by id.
     */
    CalendarResourceShare createCalendarResourceShare(CalendarResourceShare calendarResourceShare);

    boolean hasAccessToResource(String userName, Long resourceId);
}

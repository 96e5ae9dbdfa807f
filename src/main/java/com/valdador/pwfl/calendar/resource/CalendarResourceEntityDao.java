/*
 * Data access contract for calendar resources, adding two existence checks to the generic editable
 * DAO.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.EditableDao;

import javax.annotation.Nullable;

public interface CalendarResourceEntityDao extends EditableDao<CalendarResourceEntity, Long> {

    boolean existUserCalendarEventsUsingResource(CalendarResourceEntity resource);

    /**
     * Pass a null resourceId when creating a resource, and pass its own id when updating it.
     */
    boolean existsResourceWithSameNameAndGroup(String resourceName, Long resourceGroupId, @Nullable Long resourceId);

}

package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.EditableDao;

import javax.annotation.Nullable;

public interface CalendarResourceGroupEntityDao extends EditableDao<CalendarResourceGroupEntity, Long> {
    /**
     * True when the group holds a resource or another group.
     */
    boolean existsAnyChildEntity(CalendarResourceGroupEntity calendarResourceGroup);

    /**
     * True when another group of that name stands under the same parent; the group being edited,
     * if any, is left out.
     */
    boolean existsResourceGroupWithSameNameAndParentGroup(String name, @Nullable Long parentResourceGroupId, @Nullable Long resourceGroupId);
}

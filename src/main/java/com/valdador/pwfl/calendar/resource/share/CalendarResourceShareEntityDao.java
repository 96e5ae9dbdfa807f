package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface CalendarResourceShareEntityDao extends EditableDao<CalendarResourceShareEntity, Long> {
    /**
     * The shares granted to the user or to one of his groups.
     */
    List<CalendarResourceShareEntity> getCalendarResourceSharesForUser(User user);
}

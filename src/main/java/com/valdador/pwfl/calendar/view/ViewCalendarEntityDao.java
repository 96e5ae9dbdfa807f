package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

interface ViewCalendarEntityDao extends EditableDao<ViewCalendarEntity, Long> {
    /**
     * The calendars that the user owns or that are shared with him or one of his groups.
     */
    List<ViewCalendarEntity> findByUser(User user);
}

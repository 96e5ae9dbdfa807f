package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

interface ProcessCalendarEntityDao extends EditableDao<ProcessCalendarEntity, Long> {
    /**
     * The calendars that the user owns or that are shared with him or one of his groups.
     */
    List<ProcessCalendarEntity> findByUser(User user);
}

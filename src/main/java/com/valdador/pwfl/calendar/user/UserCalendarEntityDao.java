package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

interface UserCalendarEntityDao extends EditableDao<UserCalendarEntity, Long> {
    /**
     * The calendars that the user owns or that are shared with him or one of his groups.
     */
    List<UserCalendarEntity> findByUser(User user);
}

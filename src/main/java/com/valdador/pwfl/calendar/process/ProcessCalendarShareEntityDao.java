package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

interface ProcessCalendarShareEntityDao extends EditableDao<ProcessCalendarShareEntity, Long> {
    List<ProcessCalendarShareEntity> findByCalendarId(Long calendarId);

    /**
     * True when the calendar is already shared with that user, or with that group.
     */
    boolean existsByCalendarUserAndGroup(ProcessCalendarEntity calendar, @Nullable User user, @Nullable UserGroup group);
}

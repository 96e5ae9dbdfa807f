package com.valdador.pwfl.calendar.process.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.process.ProcessCalendarShareEntity;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * Shares of process calendars; only the owner adds or removes them.
 */
public interface ProcessCalendarShareService extends EditableService<ProcessCalendarShareEntity, Long> {
    List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId);

    /**
     * Shares with a user or a group, not both, and not with the owner; returns the share's id.
     */
    long addProcessCalendarShare(ProcessCalendarShare processCalendarShare, User user);

    void deleteProcessCalendarShare(Long id, User user);
}

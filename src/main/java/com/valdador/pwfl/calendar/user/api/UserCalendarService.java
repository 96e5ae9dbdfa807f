package com.valdador.pwfl.calendar.user.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * User calendars: calendars kept in the database, whose events their owners and the users they
 * share them with make.
 */
public interface UserCalendarService extends EditableService<UserCalendarEntity, Long>, CalendarService, CalendarEventService,
        CalendarShareLinkService {

    /**
     * The user calendar events that book the resource during the period.
     */
    List<UserCalendarEvent> getEventsForResourceByPeriod(Long resourceId, User user, Period period);
}

package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.event.Event;

import java.time.OffsetDateTime;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The events of the calendars of one type.
 */
public interface CalendarEventService {
    CalendarType calendarType();

    /**
     * The events of the calendar that touch the interval, repeating ones as their occurrences; a
     * null bound leaves that side open.
     */
    List<? extends Event> getEventsForCalendarByInterval(Long calendarId, User user, @Nullable OffsetDateTime fromDateTime,
                                                         @Nullable OffsetDateTime toDateTime);
}

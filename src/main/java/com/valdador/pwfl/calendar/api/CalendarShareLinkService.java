package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarType;

/**
 * Share links of the calendars of one type: whoever has the link reads the calendar as an
 * iCalendar feed.
 */
public interface CalendarShareLinkService {
    CalendarType calendarType();

    /**
     * Returns the calendar's share link id, making one the first time. Only the owner may.
     */
    String generateShareLink(Long calendarId, User user);

    void deleteShareLink(Long calendarId, User user);

    net.fortuna.ical4j.model.Calendar buildIcalCalendar(String shareLinkId);
}

package com.valdador.pwfl.calendar.defaultCalendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.fortuna.ical4j.model.Calendar;

/**
 * Each user's own calendar: the events he owns outside user calendars and those he is invited
 * to. It is never stored; only its share link is.
 */
public interface DefaultCalendarService {
    String getCalendarTranslation(Locale locale);

    DefaultCalendar getDefaultCalendarForUser(User user);

    List<UserCalendarEvent> getEventsForCalendarByInterval(User user, @Nullable OffsetDateTime fromDateTime, @Nullable OffsetDateTime toDateTime);

    /**
     * Returns the user's share link id, making one the first time.
     */
    String generateShareLink(User user);

    Calendar buildIcalCalendar(String shareLinkId) throws IllegalArgumentException;

    void deleteShareLink(User user);
}

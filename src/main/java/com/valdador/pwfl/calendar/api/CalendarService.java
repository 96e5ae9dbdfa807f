package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

/**
 * The calendars of one type; CalendarFacade picks the service by {@link #calendarType()}.
 */
public interface CalendarService {
    CalendarType calendarType();

    /**
     * The calendars that the user owns or that are shared with him or his groups.
     */
    List<? extends Calendar> getCalendars(User user);

    /**
     * Throws CalendarNotFoundException for an unknown id and UnauthorizedCalendarOperationException
     * for a calendar that the user may not see.
     */
    Calendar getCalendar(Long id, User user);

    Calendar createCalendar(Calendar calendar);

    Calendar updateCalendar(long id, Calendar calendar);

    /**
     * Only the owner may delete a calendar.
     */
    void deleteCalendar(Long id, User user);

    /**
     * The field in the locale's language, or the calendar's own value where it has no translation.
     */
    String getCalendarTranslation(Long id, TranslatedFieldType fieldType, Locale locale);
}

/*
 * Operations on calendar sets for a given user. It lists a user's sets or all sets, creates sets,
 * and updates or deletes a set by id on behalf of a user. It also answers whether any set the user
 * owns contains a given calendar.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;

import java.util.List;

public interface CalendarSetService {
    List<CalendarSet> getCalendarSetsForUser(User user);
    List<CalendarSet> getAllCalendarSets();
    CalendarSet createCalendarSet(CalendarSet calendarSet);
    CalendarSet updateCalendarSet(CalendarSetId id, User user, CalendarSet calendarSet);
    void deleteCalendarSet(CalendarSetId id, User user);
    boolean hasCalendarSetWithCalendar(CalendarId calendarId, User user);
}

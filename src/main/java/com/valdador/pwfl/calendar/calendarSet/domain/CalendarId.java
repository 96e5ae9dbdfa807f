package com.valdador.pwfl.calendar.calendarSet.domain;

import com.valdador.pwfl.calendar.CalendarType;

/**
 * One calendar of a set: ids are unique only within a calendar type.
 */
public record CalendarId(Long id, CalendarType calendarType) {
}

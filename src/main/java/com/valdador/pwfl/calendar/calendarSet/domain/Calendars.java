/*
 * Wraps the list of typed calendar ids that make up one set.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

import java.util.List;

public record Calendars(List<CalendarId> calendars) {
}

/*
 * Wraps the numeric id of a stored calendar set.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

public record CalendarSetId(Long id) {
}

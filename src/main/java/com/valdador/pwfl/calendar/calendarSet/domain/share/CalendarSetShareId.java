/*
 * Wraps the numeric id of a stored calendar set share.
 */
package com.valdador.pwfl.calendar.calendarSet.domain.share;

public record CalendarSetShareId(Long id) {
}

package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

/**
 * Thrown when a request about a calendar carries a value that the calendar cannot take.
 */
public class IllegalArgumentCalendarException extends CalendarRuntimeException {
    public IllegalArgumentCalendarException(String message, Calendar calendar) {
        super(message, calendar);
    }
}

package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

/**
 * Thrown when a process calendar is shared a second time with the same user or group.
 */
public class ProcessCalendarShareAlreadyExistsException extends CalendarRuntimeException {
    public ProcessCalendarShareAlreadyExistsException(String message, Calendar calendar) {
        super(message, calendar);
    }
}

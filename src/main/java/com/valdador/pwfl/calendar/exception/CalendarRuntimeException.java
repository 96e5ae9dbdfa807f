package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

/**
 * Exception to be thrown when there is error with {@link Calendar} instance
 */
public class CalendarRuntimeException extends RuntimeException {

    private final Calendar calendar;

    public CalendarRuntimeException(String message, Calendar calendar) {
        super(message);
        this.calendar = calendar;
    }

    /**
     * Use this constructor when a lower-level failure caused the calendar error, so the cause
     * stays in the stack trace.
     */
    public CalendarRuntimeException(String message, Throwable cause, Calendar calendar) {
        super(message, cause);
        this.calendar = calendar;
    }

    /**
     * Returns the instance given at construction, so handlers can tell which calendar the error
     * concerns.
     */
    public Calendar getCalendar() {
        return calendar;
    }
}

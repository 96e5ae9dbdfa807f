package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

/**
 * Exception to indicate that one of {@link Calendar} instance's values is empty
 */
public class EmptyPropertyCalendarException extends CalendarRuntimeException {

    /**
     * Holds the name of the empty property apart from the message, so callers can check the
     * property without parsing text.
     */
    private String property;

    public EmptyPropertyCalendarException(String propertyName, String message, Calendar calendar) {
        super(message, calendar);
        this.property = propertyName;
    }

    public String getProperty() {
        return property;
    }
}

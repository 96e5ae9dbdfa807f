/*
 * Exception for a calendar set id with no stored set, carrying an English message, a message key
 * and the id as its parameter.
 */
package com.valdador.pwfl.calendar.calendarSet.exception;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class CalendarSetNotFoundException extends ParametrizedRuntimeException {

    public CalendarSetNotFoundException(CalendarSetId calendarSetId) {
        // The id is used twice: once inside the formatted English text and once as the parameter
        // for the message key.
        super("Calendar set [%s] not found".formatted(calendarSetId.id()),
                "Nie_znaleziono_zestawu_kalendarzy", calendarSetId.id());
    }

}

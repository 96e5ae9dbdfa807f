/*
 * Exception raised with an English text, a message key and the share id as the key's only
 * parameter.
 */
package com.valdador.pwfl.calendar.calendarSet.exception;

import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.support.ParametrizedRuntimeException;

/**
 * Thrown when a calendar set share id has no stored share.
 */
public class CalendarSetShareNotFoundException extends ParametrizedRuntimeException {
    public CalendarSetShareNotFoundException(CalendarSetShareId calendarSetShareId) {
        // The raw id fills the text and the parameter; a null CalendarSetShareId throws
        // NullPointerException before the exception exists.
        super("Calendar set share [%s] not found".formatted(calendarSetShareId.id()),
                "Nie_znaleziono_udostepnienia_zestawu_kalendarzy", calendarSetShareId.id());
    }
}

package com.valdador.pwfl.calendar.calendarSet.exception;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.support.ParametrizedRuntimeException;

/**
 * Thrown when a user who does not own a calendar set tries to change it or its shares.
 */
public class UnauthorizedCalendarSetOperationException extends ParametrizedRuntimeException {
    public UnauthorizedCalendarSetOperationException(User user, CalendarSetId calendarSetId) {
        super("User [%s] is not the owner of calendar set [%s]".formatted(user.getUserName(), calendarSetId.id()),
                "Uzytkownik_nie_jest_wlascicielem_zestawu_kalendarzy", user.getUserName(), calendarSetId.id());
    }
}

/*
 * Domain operations on process resource reservations: creating one for a user after validation,
 * deleting one by id, and listing those on a resource within a period.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.processReservation.domain.UserId;

import java.util.List;

public interface ProcessResourceReservationService {
    /**
     * Returns the saved reservation, whose id the facade hands back to callers; a failed
     * validation throws an exception instead of returning null.
     */
    ProcessResourceReservation createReservation(
            UserId userId,
            ProcessId processId,
            CalendarResourceId calendarResourceId,
            Period period,
            ReservationNameTemplate nameTemplate
    );

    void deleteReservation(ProcessResourceReservationId id);

    List<ProcessResourceReservation> getReservationsForResourceByPeriod(CalendarResourceId resourceId, Period period);
}

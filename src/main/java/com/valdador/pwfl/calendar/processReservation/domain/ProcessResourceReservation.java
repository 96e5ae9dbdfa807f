package com.valdador.pwfl.calendar.processReservation.domain;

import com.valdador.pwfl.calendar.Period;

/**
 * A calendar resource held by a process for a period. A reservation not yet stored has a null id.
 */
public record ProcessResourceReservation(ProcessResourceReservationId id, ProcessId processId, CalendarResourceId resourceId,
                                         Period period, ReservationNameTemplate nameTemplate) {

    public ProcessResourceReservation(ProcessId processId, CalendarResourceId resourceId, Period period,
                                      ReservationNameTemplate nameTemplate) {
        this(null, processId, resourceId, period, nameTemplate);
    }
}

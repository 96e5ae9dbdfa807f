package com.valdador.pwfl.calendar.processReservation;

import java.time.LocalDateTime;

/**
 * Reservations of calendar resources by processes, by plain ids, for plug-ins and process tools.
 */
public interface ProcessReservationService {
    /**
     * Reserves the resource for the current user's process and returns the reservation's id.
     */
    long createReservation(String processId, long calendarResourceId, boolean allDay, LocalDateTime startDateTimeUtc,
                           LocalDateTime endDateTimeUtc, String nameTemplate);

    void deleteReservation(long id);
}

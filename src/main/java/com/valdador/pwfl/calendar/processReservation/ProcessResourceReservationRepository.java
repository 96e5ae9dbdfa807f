/*
 * Persistence port for process resource reservations; its methods take and return domain objects
 * and ids, never entities.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;

import java.util.List;
import java.util.Optional;

public interface ProcessResourceReservationRepository {
    ProcessResourceReservation save(ProcessResourceReservation processResourceReservation);

    /**
     * Returns the reservations on the resource that overlap the period, with both bounds
     * inclusive.
     */
    List<ProcessResourceReservation> findByResourceIdAndPeriod(CalendarResourceId resourceId, Period period);

    Optional<ProcessResourceReservation> findById(ProcessResourceReservationId processResourceReservationId);

    void delete(ProcessResourceReservationId processResourceReservationId);
}

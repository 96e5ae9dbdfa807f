/*
 * Adapts plain-typed ProcessReservationService calls to the domain service: it wraps strings,
 * longs and times in value objects, adds the current user, and unwraps the created reservation's
 * id for the caller.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.processReservation.domain.UserId;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service("processReservationService")
@Provides(ProcessReservationService.class)
@RequiredArgsConstructor
class ProcessReservationServiceFacade implements ProcessReservationService {

    private final ProcessResourceReservationService service;

    @Override
    public long createReservation(String processId, long calendarResourceId, boolean allDay, LocalDateTime startDateTimeUtc, LocalDateTime endDateTimeUtc,
                                  String nameTemplate) {
        // The reserving user is not a parameter; it is taken from UserContext, and the domain
        // service then uses it to check access to the resource.
        String userName = UserContext.current().getUser().getUserName();
        ProcessResourceReservation createdReservation =
                service.createReservation(
                        new UserId(userName),
                        new ProcessId(processId),
                        new CalendarResourceId(calendarResourceId),
                        new Period(allDay, startDateTimeUtc, endDateTimeUtc),
                        new ReservationNameTemplate(nameTemplate)
                );
        // Only the raw numeric id is returned, and deleteReservation accepts it back.
        return createdReservation.id().id();
    }

    @Override
    public void deleteReservation(long id) {
        service.deleteReservation(new ProcessResourceReservationId(id));
    }
}

/*
 * Creates, deletes and lists process resource reservations on top of the repository. Creation
 * first checks that the process exists, then loads the calendar resource and checks, in turn, the
 * user's access, that the resource is active and, for resources that never allow overlaps, that
 * the period is free. Only then is the new reservation saved. Deleting and listing pass straight
 * to the repository without checks.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.processReservation.domain.UserId;
import com.valdador.pwfl.calendar.processReservation.exception.ProcessDoesNotExistException;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceAvailabilityService;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceInactiveException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceOccupiedException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
class ProcessResourceReservationServiceImpl implements ProcessResourceReservationService {

    private final ProcessResourceReservationRepository repository;

    private final ProcessService processService;

    private final CalendarResourceService calendarResourceService;

    private final CalendarResourceAvailabilityService calendarResourceAvailabilityService;

    private final CalendarResourceShareService calendarResourceShareService;

    @Override
    public ProcessResourceReservation createReservation(UserId userId,
                                                        ProcessId processId,
                                                        CalendarResourceId calendarResourceId,
                                                        Period period,
                                                        ReservationNameTemplate nameTemplate) {
        // The process check runs before any resource lookup, so a missing process is reported even
        // when the resource is also invalid.
        validateProcessExists(processId);
        validateCalendarResource(calendarResourceId, userId, period);

        // The reservation is built without an id; save returns the stored copy mapped back from
        // its entity.
        return repository.save(
                new ProcessResourceReservation(processId, calendarResourceId, period, nameTemplate)
        );
    }

    private void validateProcessExists(ProcessId processId) {
        // A null processId is a caller error and is reported as IllegalArgumentException before
        // ProcessService is queried.
        if (processId == null) {
            throw new IllegalArgumentException("processId must not be null");
        }

        Process process = processService.getProcess(processId.processId());
        if (process == null) {
            throw new ProcessDoesNotExistException(processId.processId());
        }
    }

    private void validateCalendarResource(CalendarResourceId calendarResourceId, UserId userId, Period period) {
        CalendarResource calendarResource = getCalendarResource(calendarResourceId);

        // userId is dereferenced without a check, so a null userId throws NullPointerException
        // here.
        if (!calendarResourceShareService.hasAccessToResource(userId.userId(), calendarResource.getId())) {
            throw new CalendarResourcePermissionException();
        }

        if (calendarResource.isInactive()) {
            throw new CalendarResourceInactiveException(calendarResource.getName());
        }

        // Any other overlap option skips the occupancy query entirely, so overlapping reservations
        // can be stored on such resources.
        if (calendarResource.getAllowOverlappingEvents() == CalendarResourceOverlappingEventsOptions.NEVER) {
            // Whether the resource is occupied is decided by CalendarResourceAvailabilityService
            // over the whole requested period.
            boolean isOccupied = calendarResourceAvailabilityService.isResourceOccupiedDuringInterval(
                    calendarResource.getId(),
                    period,
                    null
            );

            if (isOccupied) {
                // Like the inactive case, the exception carries the resource name.
                throw new CalendarResourceOccupiedException(calendarResource.getName());
            }
        }
    }

    private CalendarResource getCalendarResource(CalendarResourceId calendarResourceId) {
        // A null resource id is reported the same way as a null processId.
        if (calendarResourceId == null) {
            throw new IllegalArgumentException("calendarResourceId must not be null");
        }

        return calendarResourceService.getCalendarResource(calendarResourceId.id());
    }

    @Override
    public void deleteReservation(ProcessResourceReservationId id) {
        // No permission or existence check happens here, and the repository ignores an id that has
        // no row.
        repository.delete(id);
    }

    @Override
    public List<ProcessResourceReservation> getReservationsForResourceByPeriod(CalendarResourceId resourceId, Period period) {
        // resourceId and period go straight to the criteria query, which reads both without null
        // checks.
        return repository.findByResourceIdAndPeriod(resourceId, period);
    }
}

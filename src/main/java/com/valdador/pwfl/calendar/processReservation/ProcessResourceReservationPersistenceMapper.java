package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class ProcessResourceReservationPersistenceMapper {

    private final ProcessService processService;

    ProcessResourceReservationEntity toEntity(ProcessResourceReservation resourceReservation) {
        // The cast expects ProcessService to return a ProcessEntity; any other Process
        // implementation throws ClassCastException.
        ProcessEntity process = (ProcessEntity) processService.getProcess(resourceReservation.processId().processId());
        // A missing template is stored as a null column instead of failing on nameTemplate().
        String nameTemplate = resourceReservation.nameTemplate() != null
                ? resourceReservation.nameTemplate().nameTemplate()
                : null;

        // No id is set, so the result is always a new entity with a null id.
        return ProcessResourceReservationEntity.builder()
                .process(process)
                .calendarResource(new CalendarResourceEntity(resourceReservation.resourceId().id()))
                .allDay(resourceReservation.period().allDay())
                .startDateTimeUTC(resourceReservation.period().startDateTimeUtc())
                .endDateTimeUTC(resourceReservation.period().endDateTimeUtc())
                .nameTemplate(nameTemplate)
                .build();
    }

    ProcessResourceReservation toDomain(ProcessResourceReservationEntity entity) {
        return new ProcessResourceReservation(
                new ProcessResourceReservationId(entity.getId()),
                new ProcessId(entity.getProcess().getProcessId()),
                new CalendarResourceId(entity.getCalendarResource().getId()),
                new Period(entity.isAllDay(), entity.getStartDateTimeUTC(), entity.getEndDateTimeUTC()),
                new ReservationNameTemplate(entity.getNameTemplate())
        );
    }
}

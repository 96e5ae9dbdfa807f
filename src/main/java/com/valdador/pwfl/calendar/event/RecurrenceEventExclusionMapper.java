/*
 * Converts between the exclusion entity and its plain form, copying the all-day flag and the UTC
 * start and end in both directions.
 */
package com.valdador.pwfl.calendar.event;

import org.springframework.stereotype.Component;

@Component
public class RecurrenceEventExclusionMapper {

    /**
     * The id is left unset so the sequence can fill it, and the event comes from the caller's
     * entity; the eventId inside the plain object is not used here.
     */
    public RecurrenceEventExclusionEntity toRecurrenceEventExclusionEntity(RecurrenceEventExclusion recurrenceEventExclusion,
                                                                           UserCalendarEventEntity userCalendarEventEntity) {
        return RecurrenceEventExclusionEntity.builder()
                .allDay(recurrenceEventExclusion.isAllDay())
                .startDateTimeUTC(recurrenceEventExclusion.getStartDateTimeUTC())
                .endDateTimeUTC(recurrenceEventExclusion.getEndDateTimeUTC())
                .event(userCalendarEventEntity)
                .build();
    }

    /**
     * Flattens the event to its id, so an entity with no event set fails here with a
     * NullPointerException.
     */
    public RecurrenceEventExclusion toRecurrenceEventExclusion(RecurrenceEventExclusionEntity recurrenceEventExclusionEntity) {
        return RecurrenceEventExclusion.builder()
                .id(recurrenceEventExclusionEntity.getId())
                .allDay(recurrenceEventExclusionEntity.isAllDay())
                .startDateTimeUTC(recurrenceEventExclusionEntity.getStartDateTimeUTC())
                .endDateTimeUTC(recurrenceEventExclusionEntity.getEndDateTimeUTC())
                .eventId(recurrenceEventExclusionEntity.getEvent().getId())
                .build();
    }
}

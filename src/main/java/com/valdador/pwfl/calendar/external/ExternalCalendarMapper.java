/*
 * Converts in both directions between the ExternalCalendar domain object and its entity, and
 * builds event entities from parsed iCal events. It also turns stored event entities back into
 * ExternalCalendarEvent objects. Only the scalar fields listed in each builder are copied.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.event.ExternalCalendarEvent;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;

import org.springframework.stereotype.Component;

@Component
class ExternalCalendarMapper {

    /**
     * lastSyncTimeUtc, events, translations and shares are not copied, so the domain object never
     * receives them.
     */
    public ExternalCalendar toExternalCalendar(ExternalCalendarEntity externalCalendarEntity) {
        return ExternalCalendar.builder()
                .id(externalCalendarEntity.getId())
                .name(externalCalendarEntity.getName())
                .owner(externalCalendarEntity.getOwner())
                .shareLinkId(externalCalendarEntity.getShareLinkId())
                .url(externalCalendarEntity.getUrl())
                .color(externalCalendarEntity.getColor())
                .syncIntervalMinutes(externalCalendarEntity.getSyncIntervalMinutes())
                .build();
    }

    /**
     * The name and URL are trimmed, so " Team " is stored as "Team"; a null name or URL throws a
     * NullPointerException. The new entity has a null lastSyncTimeUtc and null child collections.
     */
    public ExternalCalendarEntity toExternalCalendarEntity(ExternalCalendar externalCalendar) {
        return ExternalCalendarEntity.builder()
                .id(externalCalendar.getId())
                .name(externalCalendar.getName().trim())
                .owner(externalCalendar.getOwner())
                .shareLinkId(externalCalendar.getShareLinkId())
                .url(externalCalendar.getUrl().trim())
                .color(externalCalendar.getColor())
                .syncIntervalMinutes(externalCalendar.getSyncIntervalMinutes())
                .build();
    }

    /**
     * No id is set, so the entity receives one when it is persisted. Linking it to the given
     * calendar entity sets the foreign key that the calendar's events collection maps.
     */
    public ExternalCalendarEventEntity toExternalCalendarEventEntity(ICalEvent iCalEvent, ExternalCalendarEntity externalCalendar) {
        return ExternalCalendarEventEntity.builder()
                .name(iCalEvent.getName())
                .description(iCalEvent.getDescription())
                .calendar(externalCalendar)
                .startDateTimeUTC(iCalEvent.getStartDateTimeUTC())
                .endDateTimeUTC(iCalEvent.getEndDateTimeUTC())
                .allDay(iCalEvent.isAllDay())
                .timeZone(iCalEvent.getTimeZone())
                .recurrencePattern(iCalEvent.getRecurrencePattern())
                .build();
    }

    /**
     * The entity's name becomes the event title; the back-reference to the calendar is not carried
     * over.
     */
    public ExternalCalendarEvent toExternalCalendarEvent(ExternalCalendarEventEntity eventEntity) {
        return ExternalCalendarEvent.builder()
                .id(eventEntity.getId())
                .title(eventEntity.getName())
                .description(eventEntity.getDescription())
                .startDateTimeUTC(eventEntity.getStartDateTimeUTC())
                .endDateTimeUTC(eventEntity.getEndDateTimeUTC())
                .allDay(eventEntity.isAllDay())
                .recurrencePattern(eventEntity.getRecurrencePattern())
                .timeZone(eventEntity.getTimeZone())
                .build();

    }
}

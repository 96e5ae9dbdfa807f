package com.valdador.pwfl.calendar.event;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * An event shown in a calendar, of any kind. Times are UTC wall-clock values; an all-day event
 * covers whole days from its start day to its end day.
 */
@SuperBuilder
@Getter
@Setter
public abstract class Event {
    private Long id;
    private String title;
    private String description;
    private boolean allDay;
    private LocalDateTime startDateTimeUTC;
    private LocalDateTime endDateTimeUTC;
    /**
     * The time zone that the event was entered in, e.g. "Europe/Warsaw".
     */
    private String timeZone;
}

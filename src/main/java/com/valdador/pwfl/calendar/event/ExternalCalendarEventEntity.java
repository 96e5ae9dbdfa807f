/*
 * Maps one row of pm_external_calendar_event. It holds the same time fields as Event plus the
 * feed's raw RRULE text.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An event copied from an external calendar's feed at its last synchronisation.
 */
@Entity
@Table(name = "pm_external_calendar_event")
@SequenceGenerator(name = "pm_ext_calendar_event_id_seq", sequenceName = "pm_ext_calendar_event_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExternalCalendarEventEntity {
    /**
     * Assigned on persist from the pm_ext_calendar_event_id_seq sequence and null before then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_ext_calendar_event_id_seq")
    private Long id;

    private String name;

    /**
     * The column holds at most 4000 characters.
     */
    @Column(length = 4000)
    private String description;

    /**
     * Required and loaded lazily, so reading it outside an open session may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ExternalCalendarEntity calendar;

    /**
     * UTC wall-clock time without an offset, like the end column.
     */
    @Column(name = "start_datetime_utc")
    private LocalDateTime startDateTimeUTC;

    @Column(name = "end_datetime_utc")
    private LocalDateTime endDateTimeUTC;

    /**
     * The column is required, and a primitive false is stored when the feed did not mark the event
     * all-day.
     */
    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    @Column(name = "time_zone")
    private String timeZone;

    /**
     * Null for an event that does not repeat.
     */
    @Column(name = "recurrence_pattern")
    private String recurrencePattern;
}

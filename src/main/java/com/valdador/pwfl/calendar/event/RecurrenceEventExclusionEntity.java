/*
 * JPA mapping of an exclusion row in pm_recurrence_event_exclusions, tied to its event through the
 * required event_id foreign key. The mapper builds it from the plain form and reads it back, and
 * the DAO queries it by the event's id.
 */
package com.valdador.pwfl.calendar.event;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_recurrence_event_exclusions")
@SequenceGenerator(name = "pm_recur_event_excl_id_seq", sequenceName = "pm_recur_event_excl_id_seq")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "startDateTimeUTC", "endDateTimeUTC", "allDay", "event"})))
public class RecurrenceEventExclusionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_recur_event_excl_id_seq")
    private Long id;

    @Column(name = "start_datetime_utc", nullable = false)
    private LocalDateTime startDateTimeUTC;

    @Column(name = "end_datetime_utc", nullable = false)
    private LocalDateTime endDateTimeUTC;

    @Column(name = "all_day", nullable = false)
    private boolean allDay = false;

    // Required owning event. The mapper reads its id to fill eventId when mapping back, so it must
    // be set at that point.
    @ManyToOne
    @JoinColumn(name = "event_id", nullable = false)
    private UserCalendarEventEntity event;

}

/*
 * Maps one row of pm_user_calendar_event, with its participants and booked calendar resources. The
 * DAO queries these rows, and the stored start, end, duration and pattern are what
 * EventRruleHelper reads to expand repeating events. The owner, calendar, participants and
 * resources are all fetched eagerly.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipantEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored user calendar event. A null calendar means the owner's default calendar.
 */
@Entity
@Table(name = "pm_user_calendar_event")
@SequenceGenerator(name = "pm_user_calendar_event_id_seq", sequenceName = "pm_user_calendar_event_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserCalendarEventEntity {
    /**
     * Assigned on persist from the pm_user_calendar_event_id_seq sequence. Recurrence exclusions
     * are looked up by this id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_calendar_event_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column(length = 4000)
    private String description;

    /**
     * The join column is nullable, and DAO queries for the default calendar match rows where it is
     * null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id")
    private UserCalendarEntity calendar;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    /**
     * For a repeating event, this is the start of its first occurrence, from which the rule is
     * iterated.
     */
    @Column(name = "start_datetime_utc", nullable = false)
    private LocalDateTime startDateTimeUTC;

    /**
     * When durationMinutes is null, the span from start to end gives each occurrence's length.
     */
    @Column(name = "end_datetime_utc", nullable = false)
    private LocalDateTime endDateTimeUTC;

    /**
     * Optional length of each occurrence, in minutes.
     */
    @Column(name = "duration_minutes")
    private Long durationMinutes;

    /**
     * A non-null pattern makes interval queries keep the event whatever its end time.
     */
    @Column(name = "recurrence_pattern")
    private String recurrencePattern;

    /**
     * Cancelled events still appear in the user and calendar queries, but are left out of resource
     * bookings.
     */
    @Column(nullable = false)
    private boolean cancelled;

    @Column(name = "time_zone")
    private String timeZone;

    /**
     * Owned by the participant side through its event property. Deleting an event also deletes its
     * participant rows.
     */
    @OneToMany(mappedBy = UserCalendarEventParticipantEntity.JOIN_EVENT, fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    private Set<UserCalendarEventParticipantEntity> participants;

    /**
     * Owning side of the pm_user_cal_event_resource link table. No cascade is set, so resources
     * outlive the events that book them.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "pm_user_cal_event_resource", joinColumns = @JoinColumn(name = "event_id"),
            inverseJoinColumns = @JoinColumn(name = "resource_id"))
    private List<CalendarResourceEntity> resources;
}

/*
 * JPA mapping for one calendar set in pm_calendar_set: a sequence-generated id, a name, a required
 * owner loaded together with the set, an optional share link id, and the member calendars. The
 * member calendars are stored as rows of a separate collection table keyed by calendar_set_id.
 * Lombok generates the getters, the setters and the builder, which CalendarSetPersistenceMapper
 * uses to convert in both directions.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_calendar_set")
@SequenceGenerator(name = "pm_calendar_set_id_seq", sequenceName = "pm_calendar_set_id_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
class CalendarSetEntity {
    @Id @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_set_id_seq") private Long id;
    private String name;
    /**
     * EAGER fetch lets the mapper read the owner's user name outside a query join, and nullable =
     * false makes a set without an owner fail when it is flushed.
     */
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "owner_id", nullable = false) private User owner;
    @Column(name = "share_link_id") private String shareLinkId;
    /**
     * Replacing this list on an updated entity makes Hibernate rewrite the set's rows in
     * pm_calendar_set_calendars.
     */
    @ElementCollection @CollectionTable(name = "pm_calendar_set_calendars", joinColumns = @JoinColumn(name = "calendar_set_id")) private List<CalendarEntityId> calendars;
}

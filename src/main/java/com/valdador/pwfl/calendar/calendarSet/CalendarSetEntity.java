/*
 * Maps a calendar set to its table, linking it to one owning user, an optional share link id, a
 * list of calendar ids and the share rows that point back at it. Repositories read and write this
 * entity and convert it to and from the domain CalendarSet through a mapper.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.share.CalendarSetShareEntity;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToMany;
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
@NoArgsConstructor(force = true)
@Getter
@AllArgsConstructor
@Setter
@Builder
public class CalendarSetEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_set_id_seq")
    private Long id;

    private String name;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @Column(name = "share_link_id")
    private String shareLinkId;

    /**
     * The calendar ids are embeddable values rather than entities, stored in their own table and
     * keyed by calendar_set_id.
     */
    @ElementCollection
    @CollectionTable(name = "pm_calendar_set_calendars", joinColumns = @JoinColumn(name = "calendar_set_id"))
    private List<CalendarEntityId> calendars;

    /**
     * Owned by the calendarSet field of the share entity; REMOVE cascades so deleting a set
     * deletes its shares, and LAZY means the list loads only when accessed inside a session.
     */
    @OneToMany(mappedBy = "calendarSet", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<CalendarSetShareEntity> shares;

    /**
     * Builds an instance that carries only the id, which the share mapper uses as a reference to
     * an existing set.
     */
    public CalendarSetEntity(Long id) {
        this.id = id;
    }
}

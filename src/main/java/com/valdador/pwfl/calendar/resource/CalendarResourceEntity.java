/*
 * Maps a calendar resource to the pm_calendar_resource table, taking ids from a database sequence.
 * Each resource holds an optional group, translations that are deleted with it, and the user
 * calendar events that point to it through their own many-to-many mapping. The Lombok builder is
 * what the mapper uses to build instances.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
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
@Table(name = "pm_calendar_resource")
@SequenceGenerator(name = "pm_calendar_resource_id_seq", sequenceName = "pm_calendar_resource_id_seq")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CalendarResourceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_resource_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column
    private String description;

    @ManyToOne
    @JoinColumn(name = "resource_group_id")
    private CalendarResourceGroupEntity resourceGroup;

    /**
     * Deleting a resource cascades to its translations, and the translation side owns the link
     * through translatedEntity.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<CalendarResourceTranslation> translations;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "allow_overlapping_events", nullable = false)
    private CalendarResourceOverlappingEventsOptions allowOverlappingEvents;

    /**
     * A primitive, so a builder call that never sets it yields false, which means active.
     */
    @Column
    private boolean inactive;

    /**
     * Inverse side of the mapping: the event's resources list owns the join, so edits made only to
     * this list are not persisted.
     */
    @ManyToMany(mappedBy = "resources")
    private List<UserCalendarEventEntity> userCalendarEvents;

    /**
     * Builds a reference that carries only the key, with every other field left unset.
     */
    public CalendarResourceEntity(long id) {
        this.id = id;
    }
}

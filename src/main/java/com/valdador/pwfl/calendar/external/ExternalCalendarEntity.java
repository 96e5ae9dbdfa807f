/*
 * JPA entity for a calendar that is read from an external URL and stored in the
 * pm_external_calendars table. Each row has a required owner, loaded eagerly, plus a display
 * color, a sync interval and the time of the last sync. Its events, translations and shares are
 * child rows that point back to it; they load lazily and are deleted with it through cascade
 * REMOVE. Lombok generates the builder, both constructors and the accessors.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.ExternalCalendarEventEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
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
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_external_calendars",
        uniqueConstraints = @UniqueConstraint(columnNames = "share_link_id")
)
@SequenceGenerator(name = "pm_external_calendars_id_seq", sequenceName = "pm_external_calendars_id_seq")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class ExternalCalendarEntity {

    /**
     * Field name of the shares collection; the DAO uses it both as a join path and as the alias,
     * so it must match the field name.
     */
    public final static String JOIN_SHARES = "shares";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_external_calendars_id_seq")
    private Long id;
    private String name;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;
    /**
     * The table-level unique constraint makes the database reject a second calendar with the same
     * share link id.
     */
    @Column(name = "share_link_id")
    private String shareLinkId;
    private String url;
    /**
     * LocalDateTime holds no zone, so the UTC meaning exists only as a convention of the code that
     * writes this field.
     */
    @Column(name = "last_sync_time")
    private LocalDateTime lastSyncTimeUtc;
    /**
     * The event side holds the foreign key (mappedBy). Only removal cascades, so events must be
     * persisted separately.
     */
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ExternalCalendarEventEntity> events;
    @Column(name = "color")
    private String color;
    @Column(name = "sync_interval_minutes")
    private Integer syncIntervalMinutes;
    /**
     * Translations reference this calendar through their translatedEntity field.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<ExternalCalendarTranslation> translations;
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ExternalCalendarShareEntity> shares;
}

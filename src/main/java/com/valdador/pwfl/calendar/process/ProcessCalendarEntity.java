/*
 * Maps one row of pm_process_calendar to a JPA entity: the calendar's owner, a process definition,
 * the variables that hold each process's start and end, display templates, the days on which
 * processes may be started and whether starting is enabled. Criteria belong to the calendar
 * outright: cascade ALL with orphan removal means that clearing and refilling the set, as
 * ProcessCalendarMapper does, deletes the old rows. Shares and translations are only deleted with
 * the calendar (cascade REMOVE); saving the calendar does not save new ones. Ids come from the
 * pm_process_calendar_id_seq sequence.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored process calendar: the processes of one definition, placed by two date variables.
 */
@Entity
@Table(name = "pm_process_calendar")
@SequenceGenerator(name = "pm_process_calendar_id_seq", sequenceName = "pm_process_calendar_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCalendarEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_process_calendar_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * Required and loaded eagerly; the service compares it with equals to decide who may see and
     * delete the calendar.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    /**
     * Unique across calendars; the mapper never writes it, so an update keeps whatever link the
     * calendar already has.
     */
    @Column(name = "share_link_id", unique = true)
    private String shareLinkId;

    private String color;

    @Column(name = "process_def_id")
    private String processDefId;

    @Column(name = "variable_id_start_datetime")
    private String variableIdStartDateTime;

    @Column(name = "variable_id_end_datetime")
    private String variableIdEndDateTime;

    /**
     * Integer here but Long in ProcessCalendar; the mapper converts in both directions and keeps
     * null as null.
     */
    @Column(name = "duration_minutes")
    private Integer durationMinutes;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    @Column(name = "name_template", length = 1024)
    private String nameTemplate;

    @Column(name = "name_template_month", length = 1024)
    private String nameTemplateMonth;

    @Column(name = "name_template_week", length = 1024)
    private String nameTemplateWeek;

    @Column(name = "name_template_day", length = 1024)
    private String nameTemplateDay;

    @Column(name = "description_template", length = 4000)
    private String descriptionTemplate;

    /**
     * This and the next two flags store a ProcessCreateRestriction; when the calendar carries
     * none, the mapper writes true to all three.
     */
    @Column(name = "allow_workdays", nullable = false)
    private boolean allowWorkdays;

    @Column(name = "allow_saturdays", nullable = false)
    private boolean allowSaturdays;

    @Column(name = "allow_holidays", nullable = false)
    private boolean allowHolidays;

    /**
     * Stored by enum name; the mapper writes DISABLED when the calendar gives none, so a saved row
     * always has a value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "process_create_type")
    private ProcessCreateType processCreateType;

    /**
     * Because of orphanRemoval, a criterion removed from this set is deleted from the database
     * when the change is flushed.
     */
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ProcessCalendarCriteriaEntity> criteria;

    /**
     * Only REMOVE cascades, so shares are saved through their own DAO; findByUser joins this
     * collection to find calendars shared with a user.
     */
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ProcessCalendarShareEntity> shares;

    @OneToMany(mappedBy = ProcessCalendarTranslation.JOIN_TRANSLATED_ENTITY, fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ProcessCalendarTranslation> translations;
}

/*
 * JPA mapping of a view calendar stored in pm_view_calendar: a saved search view whose results are
 * placed on dates read from the view variables named by two string columns, with an optional
 * duration, an all-day flag and title and description templates. ViewCalendarServiceImpl copies
 * these columns to and from the ViewCalendar model, and its updates leave id, owner, share link
 * and shares as stored.
 */
package com.valdador.pwfl.calendar.view;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;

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

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored view calendar: the results of a saved search view, placed by two date variables.
 */
@Entity
@Table(name = "pm_view_calendar")
@SequenceGenerator(name = "pm_view_calendar_id_seq", sequenceName = "pm_view_calendar_id_seq")
@Getter
@Setter
@NoArgsConstructor
public class ViewCalendarEntity {
    /**
     * Ids come from the pm_view_calendar_id_seq sequence declared on the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_view_calendar_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * Loaded eagerly; the service compares it with the caller on each single read and delete, and
     * only the owner may delete.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    /**
     * Unique, so no two calendars share a link id; the column is nullable, so a calendar may have
     * no link.
     */
    @Column(name = "share_link_id", unique = true)
    private String shareLinkId;

    private String color;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "view_id", nullable = false)
    private UserSearchViewTable view;

    /**
     * Names the view variable that holds each result's start; the service rejects a blank value
     * even though the column allows null.
     */
    @Column(name = "variable_id_start_datetime")
    private String variableIdStartDateTime;

    @Column(name = "variable_id_end_datetime")
    private String variableIdEndDateTime;

    /**
     * Integer here but Long in ViewCalendar; the service converts in both directions and keeps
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
     * Deleting the calendar also deletes its shares; a null list counts as no shares in the
     * service's access check.
     */
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<ViewCalendarShareEntity> shares;
}

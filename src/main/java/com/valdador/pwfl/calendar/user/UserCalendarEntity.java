/*
 * JPA mapping of a user calendar to a table numbered from a sequence. It holds an eagerly loaded
 * owner, an optional unique share-link id, a color, a many-to-many link to resource groups through
 * a join table, and shares mapped from the share side.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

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

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored user calendar: its owner, its shares and the resource groups whose resources its events
 * may book.
 */
@Entity
@Table(name = "pm_user_calendar")
@SequenceGenerator(name = "pm_user_calendar_id_seq", sequenceName = "pm_user_calendar_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserCalendarEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_calendar_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * Loaded eagerly with the calendar and required by the column constraint.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    /**
     * Null while the calendar has no share link. The unique constraint lets one link id point at
     * only one calendar.
     */
    @Column(name = "share_link_id", unique = true)
    private String shareLinkId;

    private String color;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pm_user_calendar_res_group", joinColumns = @JoinColumn(name = "calendar_id"),
            inverseJoinColumns = @JoinColumn(name = "resource_group_id"))
    private List<CalendarResourceGroupEntity> resourceGroups;

    /**
     * Mapped by the share's calendar field. Deleting a calendar removes its shares, but events are
     * not cascaded and must be deleted separately.
     */
    @OneToMany(mappedBy = "calendar", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private List<UserCalendarShareEntity> shares;
}

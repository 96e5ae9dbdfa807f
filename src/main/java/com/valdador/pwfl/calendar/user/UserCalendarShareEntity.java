/*
 * Persists one grant of access to a user calendar as a row of pm_user_calendar_share, with ids
 * drawn from its own sequence. A row points at a calendar and at a user, a group or both, because
 * neither of those columns is required. UserCalendarMapper compares both against a viewing user to
 * pick that user's access level.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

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
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
@Table(name = "pm_user_calendar_share")
@SequenceGenerator(name = "pm_user_calendar_share_id_seq", sequenceName = "pm_user_calendar_share_id_seq")
public class UserCalendarShareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_calendar_share_id_seq")
    private Long id;

    /**
     * Required; each share belongs to exactly one calendar, which is loaded together with it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private UserCalendarEntity calendar;

    /**
     * Nullable, so a share made only to a group leaves this empty.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;

    /**
     * Stored by enum name; when the mapper resolves access, ADD_EVENTS is checked before
     * VIEW_ONLY.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "permission_level", nullable = false)
    private UserCalendarSharePermissionLevel permissionLevel;
}

/*
 * JPA mapping of one row of pm_view_calendar_share, which grants a view calendar to a user, a
 * group, or whichever of the two is set. ViewCalendarEntityDaoImpl's query and
 * ViewCalendarServiceImpl's access check both read its user and group.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Entity;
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

/**
 * A grant of a view calendar to a user or to a group.
 */
@Entity
@Table(name = "pm_view_calendar_share")
@SequenceGenerator(name = "pm_view_calendar_share_id_seq", sequenceName = "pm_view_calendar_share_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewCalendarShareEntity {
    /**
     * Ids come from the pm_view_calendar_share_id_seq sequence declared on the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_view_calendar_share_id_seq")
    private Long id;

    /**
     * Owning side of ViewCalendarEntity.shares; every share must name a calendar.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ViewCalendarEntity calendar;

    /**
     * User and group are both nullable; access checks match on either, so a share with neither
     * grants access to no one.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;
}

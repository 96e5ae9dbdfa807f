/*
 * A JPA entity, stored in pm_dashboard_default, that records which dashboard opens first for a
 * user or for a group. Each of the four constructors sets one owner (user or group) and one
 * target: either a UserDashboard relation or a system dashboard's id as plain text. The other
 * owner and target fields stay null. JPA needs the no-argument constructor to load rows.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The dashboard that a user or a group opens first: one of the user dashboards, or a system
 * dashboard by its id.
 */
@Entity
@Table(name = "pm_dashboard_default")
@SequenceGenerator(name = "dashboard_default", sequenceName = "pm_dashboard_default_id")
@Getter
@Setter
@NoArgsConstructor
public class DefaultDashboard {

    /**
     * Null until the entity is persisted. After that it is drawn from the pm_dashboard_default_id
     * sequence through the "dashboard_default" generator.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard_default")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "group_id")
    private UserGroup group;

    @ManyToOne
    @JoinColumn(name = "dashboard_id")
    private UserDashboard dashboard;

    /**
     * System dashboards are stored only by their string id, with no join. The value is copied at
     * construction, so it is not kept in sync afterwards.
     */
    @Column(name = "system_dashboard_id")
    private String systemDashboardId;

    public DefaultDashboard(User user, UserDashboard dashboard) {
        this.user = user;
        this.dashboard = dashboard;
    }

    public DefaultDashboard(UserGroup group, UserDashboard dashboard) {
        this.group = group;
        this.dashboard = dashboard;
    }

    /**
     * Reads getId() at once, so a null systemDashboard throws NullPointerException here.
     */
    public DefaultDashboard(User user, SystemDashboard systemDashboard) {
        this.user = user;
        this.systemDashboardId = systemDashboard.getId();
    }

    public DefaultDashboard(UserGroup group, SystemDashboard systemDashboard) {
        this.group = group;
        this.systemDashboardId = systemDashboard.getId();
    }
}

/*
 * The abstract JPA root of the single pm_dashboard_share table. EveryoneShare, UserShare and
 * GroupShare rows all live in that table, told apart by share_type values ALL, USER and GROUP,
 * each at most 10 characters long. Columns that belong to one subclass, such as user_id or
 * group_id, are empty in rows of the other kinds.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.dashboard.internal.UserDashboard;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Who a dashboard is shared with; the kind of share (ALL, USER, GROUP) is the discriminator.
 */
@Entity
@Table(name = "pm_dashboard_share")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "share_type", length = 10)
@SequenceGenerator(name = "dashboard_share", sequenceName = "pm_dashboard_share_id")
@Getter
@Setter
public abstract class DashboardShare {

    /**
     * Null until persisted. After that it comes from the pm_dashboard_share_id sequence through
     * the "dashboard_share" generator.
     */
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard_share")
    private Long id;

    /**
     * Every share kind needs a dashboard, so this column is declared NOT NULL.
     */
    @ManyToOne
    @JoinColumn(name = "dashboard_id", nullable = false)
    private UserDashboard dashboard;
}

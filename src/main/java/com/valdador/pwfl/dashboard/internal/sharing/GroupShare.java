/*
 * A pm_dashboard_share row with share_type GROUP that names its group through group_id.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A dashboard shared with the users of one group.
 */
@Entity
@DiscriminatorValue("GROUP")
@Getter
@Setter
public class GroupShare extends DashboardShare {

    /**
     * Left nullable because USER and ALL rows share this table and keep group_id empty.
     */
    @ManyToOne
    @JoinColumn(name = "group_id")
    private UserGroup group;
}

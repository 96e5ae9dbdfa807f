/*
 * A pm_dashboard_share row with share_type USER that names its user through user_id.
 */
package com.valdador.pwfl.dashboard.internal.sharing;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A dashboard shared with one user.
 */
@Entity
@DiscriminatorValue("USER")
@Getter
@Setter
public class UserShare extends DashboardShare {

    /**
     * Left nullable because GROUP and ALL rows share this table and keep user_id empty.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;
}

package com.valdador.pwfl.dashboard.internal.persistence.support;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the default user dashboards of a user: the dashboard and the user it was set for, if
 * it was set for the user and not for a group.
 */
@Getter
@Setter
public class DefaultDashboardForUser {

    private Long dashboardId;
    private String userName;
}

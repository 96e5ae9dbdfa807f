package com.valdador.pwfl.dashboard.internal.persistence.support;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the default system dashboards of a user: the system dashboard's id and the user it was
 * set for, if it was set for the user and not for a group.
 */
@Getter
@Setter
public class DefaultSystemDashboardForUser {

    private String dashboardId;
    private String userName;
}

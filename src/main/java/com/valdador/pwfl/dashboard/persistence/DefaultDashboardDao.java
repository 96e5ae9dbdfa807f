/*
 * Declares storage of default dashboards: reading and setting, per user or per group, either a
 * user dashboard entity or a system dashboard. It also offers a fallback to the oldest available
 * dashboard and exposes the current Hibernate session to callers.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.support.EditableDao;

import org.hibernate.Session;

public interface DefaultDashboardDao extends EditableDao<DefaultDashboard, Long> {

    /**
     * @return current hibernate session
     */
    Session getSession();

    UserDashboard getDefaultUserDashboardForUser(User user);

    UserDashboard getDefaultUserDashboardForUserGroup(User user);

    UserDashboard getDefaultUserDashboardForGroup(UserGroup group);

    UserDashboard getOldestAvailableDashboard(User user);

    /**
     * System dashboard defaults are read back as string ids, while user dashboard defaults are
     * returned as entities.
     */
    String getDefaultSystemDashboardIdForUser(User user);

    String getDefaultSystemDashboardIdForUserGroup(User user);

    String getDefaultSystemDashboardIdForGroup(UserGroup group);

    void setDefaultUserDashboardForUser(User user, UserDashboard dashboard);

    void setDefaultUserDashboardForGroup(UserGroup group, UserDashboard dashboard);

    void setDefaultSystemDashboardForUser(User user, SystemDashboard dashboard);

    void setDefaultSystemDashboardForGroup(UserGroup group, SystemDashboard dashboard);

}

/*
 * Declares how system dashboards are looked up for a user or a group, and how the properties a
 * user gives their gadgets are stored and deleted. Each find method returns an empty Optional when
 * nothing matches, whereas getSystemDashboardForUser throws and returns the plain Dashboard view.
 */
package com.valdador.plugin.dashboard;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;

import java.util.List;
import java.util.Optional;

/**
 * The dashboards that the system defines, as the users and groups see them, and the properties
 * that users give their gadgets.
 */
public interface SystemDashboardService {

    List<SystemDashboard> getSystemDashboardsForUser(User user);

    List<SystemDashboard> getSystemDashboardsForGroup(UserGroup group);

    /**
     * Unlike findSystemDashboardForUser, a missing dashboard here ends in
     * DashboardNotFoundException rather than an empty Optional.
     */
    Dashboard getSystemDashboardForUser(String id, User user) throws DashboardNotFoundException;

    Optional<SystemDashboard> findSystemDashboardForUser(String systemDashboardId, User user);

    Optional<SystemDashboard> findDefaultSystemDashboardForUser(User user);

    /**
     * Takes a user, not a group, unlike findDefaultSystemDashboardForGroup below.
     */
    Optional<SystemDashboard> findDefaultSystemDashboardForUserGroup(User user);

    Optional<SystemDashboard> findDefaultSystemDashboardForGroup(UserGroup group);

    Optional<SystemDashboardGadget> findGadgetForUser(User user, String gadgetId);

    /**
     * The gadget is passed whole, so the properties to store come with it and not as a separate
     * argument.
     */
    void updateSystemGadgetProperties(User user, SystemDashboardGadget systemGadget);

    void deleteSystemDashboardGadgetPropsForUser(User user);
}

/*
 * Declares the dashboard queries that go beyond the inherited edit operations: lookups by owner,
 * and by owner and name, an access check for a user, and a lookup of the first dashboard a user
 * can reach.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

public interface DashboardDao extends EditableDao<UserDashboard, Long> {

    List<UserDashboard> getDashboardsOwnedByUser(String username);

    Optional<UserDashboard> findDashboardByUserAndName(User user, String name);

    boolean isDashboardAccessibleForUser(UserDashboard userDashboard, User user);

    Optional<UserDashboard> findFirstAvailableDashboard(User user);
}

/*
 * Declares counted dashboard searches: dashboards a user created, dashboards shared to a user, and
 * dashboards available to a user or to a group. Each search returns a total together with the
 * loaded dashboards, and each has an overload that takes no Pagination.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.search.CountedResult;

public interface DashboardFinder {

    CountedResult<UserDashboard> findCreatedBy(User user, Pagination pagination);

    CountedResult<UserDashboard> findSharedTo(User user, Pagination pagination);

    CountedResult<UserDashboard> findAvailableTo(User user, Pagination pagination);

    CountedResult<UserDashboard> findAvailableTo(UserGroup group, Pagination pagination);

    CountedResult<UserDashboard> findCreatedBy(User user);

    CountedResult<UserDashboard> findSharedTo(User user);

    CountedResult<UserDashboard> findAvailableTo(User user);

    CountedResult<UserDashboard> findAvailableTo(UserGroup group);
}

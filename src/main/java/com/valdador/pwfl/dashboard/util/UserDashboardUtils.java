/*
 * Decides whether the user owns the dashboard by comparing the user's name with the dashboard
 * owner's name using case-sensitive equals.
 */
package com.valdador.pwfl.dashboard.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

/**
 * Helper methods for {@link UserDashboard}
 */
public abstract class UserDashboardUtils {

	public static boolean isOwner(User user, UserDashboard dashboard) {
		User owner = dashboard.getOwner();
		return user.getUserName().equals(owner.getUserName());
	}
}

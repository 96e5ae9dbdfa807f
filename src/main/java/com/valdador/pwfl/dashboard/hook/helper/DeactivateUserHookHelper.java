/*
 * Hands a deactivated user's dashboards over to another user and then drops the deactivated user's
 * dashboard shares, all in one transaction. The receiver is the user stored under the
 * dashboardDeactivationHook key of the deactivation's extra transfers, or the admin user
 * otherwise. Dashboards whose names clash with names the receiver already has are renamed with a
 * numeric suffix before being saved through the dashboard service.
 */
package com.valdador.pwfl.dashboard.hook.helper;

import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DashboardShareDao;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeactivateUserHookHelper {

	private static final Logger log = LoggerFactory.getLogger(DeactivateUserHookHelper.class);

	private static final String DEFAULT_DEACTIVATION_DASHBOARD_USER = "admin";

	@Autowired
	private DashboardDao dashboardDao;

	@Autowired
	private UserService userService;

	@Autowired
	private DashboardShareDao dashboardShareDao;

	@Transactional
	public void executeDashboardAssignments(Deactivation deactivation) {
		DashboardService dashboardService = SpringContext.getBean(DashboardService.class);
		final User targetUser = resolveTargetUser(deactivation.getExtraTransfers());
		User user = deactivation.getUser();

		List<UserDashboard> dashboardsOwnedByUser = dashboardDao.getDashboardsOwnedByUser(user.getUserName());
		// Only the receiver's dashboard names are kept, and the list grows as each dashboard is
		// transferred, so two transferred dashboards also cannot end up with the same name.
		List<String> dashboardsOwnedByTargetUser = dashboardDao.getDashboardsOwnedByUser(targetUser.getUserName())
			.stream()
			.map(UserDashboard::getName)
			.collect(Collectors.toList());

		log.debug("Found {} dashboards which own to user {}", dashboardsOwnedByUser.size(), user.getUserName());

		dashboardsOwnedByUser.forEach(dashboard -> {
			String dashboardName = dashboard.getName();
			log.debug("Changing owner of dashboard [id={}, name={}] to user {}", dashboard.getId(), dashboardName, targetUser.getUserName());
			dashboard.setOwner(targetUser);
			String newDashboardName = dashboardName;
			int dashboardVersionNumber = 0;
			// Finds the first free suffix: if the receiver already owns "Sales" and "Sales_1", the
			// dashboard becomes "Sales_2"; a name without a clash leaves the loop at once and
			// stays unchanged.
			while (dashboardsOwnedByTargetUser.contains(newDashboardName)) {
				dashboardVersionNumber++;
				newDashboardName = dashboardName + "_" + dashboardVersionNumber;
			}
			dashboard.setName(newDashboardName);
			dashboardService.updateDashboard(dashboard, false);
			dashboardsOwnedByTargetUser.add(newDashboardName);
			log.debug("Changed owner of dashboard [id={}, name={}] to user {}", dashboard.getId(), dashboardName, targetUser.getUserName());
		});

		// Runs after every dashboard has been handed over, inside the same transaction as the
		// ownership changes.
		dashboardShareDao.removeDashboardSharesForUser(user);
	}

	/**
	 * A key that is present but mapped to null returns null here and does not fall back to the
	 * admin user.
	 */
	private User resolveTargetUser(Map<String, User> extraTransfers) {
		if (extraTransfers.containsKey("dashboardDeactivationHook")) {
			return extraTransfers.get("dashboardDeactivationHook");
		}
		return userService.getUser(DEFAULT_DEACTIVATION_DASHBOARD_USER, new String[0]);
	}
}

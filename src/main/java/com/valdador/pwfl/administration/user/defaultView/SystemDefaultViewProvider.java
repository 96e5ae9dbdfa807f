/*
 * Produces the core navigation default views for a user: dashboard, administration, task box,
 * process creation, calendar, process search and statistics. Dashboard and task box are always
 * added. Each other entry is added only when its right check returns 1 or 0. Entries are appended
 * in a fixed sequence, and each carries an order constant spaced a thousand apart.
 */
package com.valdador.pwfl.administration.user.defaultView;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class SystemDefaultViewProvider implements DefaultViewProvider {

    /**
     * Integer.MIN_VALUE gives the dashboard the lowest possible order, below administration at 0.
     */
    private static final int DASHBOARD_ORDER = Integer.MIN_VALUE;
    private static final int ADMINISTRATION_ORDER = 0;
    private static final int TASK_BOX_ORDER = 1000;
    private static final int CREATE_PROCESS_ORDER = 2000;
    private static final int CALENDAR_ORDER = 3000;
    private static final int SEARCH_ORDER = 4000;
    private static final int STATISTICS_ORDER = 5000;

    private final MessageHelperBean messageHelper;

    @Override
    public List<DefaultView> getDefaultViewsForUser(String userId) {
        List<DefaultView> defaultViews = new LinkedList<>();
        // Each getter returns an Optional, so ifPresent adds only the views the user is entitled
        // to, in this fixed sequence.
        getDashboardDefaultView().ifPresent(defaultViews::add);
        getAdministrationDefaultView(userId).ifPresent(defaultViews::add);
        getTaskBoxDefaultView().ifPresent(defaultViews::add);
        getCreateProcessDefaultView(userId).ifPresent(defaultViews::add);
        getCalendarDefaultView(userId).ifPresent(defaultViews::add);
        getSearchDefaultView(userId).ifPresent(defaultViews::add);
        getStatisticsDefaultView(userId).ifPresent(defaultViews::add);
        return defaultViews;
    }

    private Optional<DefaultView> getDashboardDefaultView() {
        // Always present; wrapping in Optional keeps the call pattern uniform with the
        // rights-gated getters.
        return Optional.of(new DefaultView("dashboard", messageHelper.getMessage("dashboard.label"), "UserDashboard.do", DASHBOARD_ORDER));
    }

    private Optional<DefaultView> getAdministrationDefaultView(String userId) {
        // Checks the system admin right; a denied result drops the administration entry.
        int adminRights = getRights(RightTreeBuilder.builder().system().admin().build(), userId);
        if (!hasRights(adminRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("admin", messageHelper.getMessage("Administracja"), "Admin.do", ADMINISTRATION_ORDER));
    }

    private Optional<DefaultView> getTaskBoxDefaultView() {
        // Opens the work list with a refresh flag and the open-activity state value taken from
        // OpenUserActivityState.OPEN.
        return Optional.of(new DefaultView("task", messageHelper.getMessage("Skrzynka_zadan"), "ShowWorkListAction.do?refreshActivities=true&activityState=" + OpenUserActivityState.OPEN.getValue(), TASK_BOX_ORDER));
    }

    private Optional<DefaultView> getCreateProcessDefaultView(String userId) {
        // Process creation is gated by the workflow processes create right.
        int createProcessRights = getRights(RightTreeBuilder.builder().system().workflow().processes().create().build(), userId);
        if (!hasRights(createProcessRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("createprocess", messageHelper.getMessage("Nowy_proces"), "ViewProcessesToStart.do", CREATE_PROCESS_ORDER));
    }

    private Optional<DefaultView> getCalendarDefaultView(String userId) {
        // The calendar entry needs the workflow calendar right.
        int calendarRights = getRights(RightTreeBuilder.builder().system().workflow().calendar().build(), userId);
        if (!hasRights(calendarRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("calendar", messageHelper.getMessage("Moj_kalendarz"), "Calendar.do", CALENDAR_ORDER));
    }

    private Optional<DefaultView> getSearchDefaultView(String userId) {
        // Search is gated by the process view right, not a separate search right.
        int searchRights = getRights(RightTreeBuilder.builder().system().workflow().processes().view().build(), userId);
        if (!hasRights(searchRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("searchprocess", messageHelper.getMessage("Znajdz_proces"), "SearchForm.do", SEARCH_ORDER));
    }

    private Optional<DefaultView> getStatisticsDefaultView(String userId) {
        // Statistics require the processes stats right.
        int statisticsRights = getRights(RightTreeBuilder.builder().system().workflow().processes().stats().build(), userId);
        if (!hasRights(statisticsRights)) {
            return Optional.empty();
        }
        return Optional.of(new DefaultView("stats", messageHelper.getMessage("Statystyki"), "StatsForm.do", STATISTICS_ORDER));
    }

    /**
     * Wraps the checked SQLException in ServiceException; one database check runs per rights-gated
     * view.
     */
    private int getRights(String rightPath, String userId) {
        try {
            return Authorization.checkRight(rightPath, userId, false, false);
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Only 1 and 0 count as granted; any other returned value hides the view.
     */
    private boolean hasRights(int rights) {
        return rights == 1 || rights == 0;
    }
}

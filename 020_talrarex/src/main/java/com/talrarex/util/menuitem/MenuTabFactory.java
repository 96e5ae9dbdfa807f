/*
 * Builds the ordered list of top-level menu tabs for one user, using one database connection that
 * all right checks share and closing it at the end. getMenuItems asks the getMenuData overloads
 * for each tab with a fixed order value. The seven-argument overload shows a tab when it is forced
 * or when the user holds the named right, and returns null otherwise. The tasks and reports tabs
 * fall back to checking assigned activities or available reports. The returned list can therefore
 * hold null entries for hidden tabs.
 */
package com.talrarex.util.menuitem;

import com.talrarex.database.DBManagement;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.util.Authorization;
import com.talrarex.util.MenuData;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuTabFactory {

	public static Logger log =  LoggerFactory.getLogger(MenuTabFactory.class);
	
	public static List<MenuData> getMenuItems(String username) {
		List<MenuData> alMenuItems = new ArrayList<MenuData>();
		
		// Only the user named exactly "admin" is forced, so every tab built with isAdmin skips the
		// right checks and is shown.
		boolean isAdmin = "admin".equals(username);
		Connection con = null;
		try {
			con = DBUtils.connectToDB();
			
			// The five-argument overload forces display, so the start tab appears for every user
			// without a right check.
			alMenuItems.add(getMenuData(username, null, "/ShowUserDefaultView.do?main=1", MessageHelper.getMessage("Start"), 0));

			alMenuItems.add(getMenuData(username, "System.Admin", "/Admin.do", MessageHelper.getMessage("Administracja"), 10, con, isAdmin));
			
			alMenuItems.add(getTasksMenuData(username, 20, con, isAdmin));
			
			alMenuItems.add(getMenuData(username, "System.Workflow.Processes.create", "/ViewProcessesToStart.do", MessageHelper.getMessage("Utworz_proces"), 30, con, isAdmin));

			alMenuItems.add(getMenuData(username, "System.Archive", "/ShowArchiveViews.do", MessageHelper.getMessage("Archiwum"), 40, con, isAdmin));
			
			// When this system parameter is true, the views tab requires System.Views. Otherwise
			// it is always shown.
			if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
				alMenuItems.add(getMenuData(username, "System.Views", "/ShowUserViews.do", MessageHelper.getMessage("Widoki"), 50, con, isAdmin));
			} else {
				alMenuItems.add(getMenuData(username, null, "/ShowUserViews.do", MessageHelper.getMessage("Widoki"), 50));
			}
			
			alMenuItems.add(getReportsMenuData(username, 60, con, isAdmin));
			
			if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
				alMenuItems.add(getMenuData(username, "System.Workflow.Calendar", "/ShowCalendar.do", MessageHelper.getMessage("Kalendarz"), 70, con, isAdmin));
			}
			
			alMenuItems.add(getMenuData(username, "System.Workflow.Processes.view", "/UseUserSearchViewVariables.do", MessageHelper.getMessage("Wyszukiwanie"), 80, con, isAdmin));
			
			alMenuItems.add(getMenuData(username, "System.Workflow.Processes.stats", "/StatsForm.do", MessageHelper.getMessage("Statystyki"), 90, con, isAdmin));
			
			alMenuItems.add(getMenuData(username, "system.plugins", "/Plugins.do", MessageHelper.getMessage("Moduly"), 100, con, isAdmin));

		} catch (SQLException e) {
			// A failed connection or right check aborts the whole menu: the error is logged and
			// rethrown unchecked, and the finally block still closes the connection.
			log.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			DBUtils.closeConnection(con);
		}
		
		return alMenuItems;
	}

	/**
	 * Shortcut for tabs that need no right. It passes forceShow true, so the null connection is
	 * never used.
	 */
	private static MenuData getMenuData(String username, String rights, String path, String name, int order) throws SQLException {
		return getMenuData(username, rights, path, name, order, null, true);
	}
	
	/**
	 * Returns a tab when forceShow is true, or when Authorization.checkRight returns 1 or 0 for
	 * the given right. A blank right with forceShow false counts as no right, so the result is
	 * null.
	 */
	private static MenuData getMenuData(String username, String rights, String path, String name, int order, Connection connection, boolean forceShow) throws SQLException {
		if(forceShow) {
			return new MenuData(path, name, order);
		}
		boolean hasRights = false;
		if (StringUtils.isNotBlank(rights)) {
			int iRes = Authorization.checkRight(connection, rights, username, false, false);
			hasRights = iRes == 1 || iRes == 0;
		}
		
		if(hasRights) {
			return new MenuData(path, name, order);
		}
		
		return null;
	}
	
	/**
	 * Shows the tasks tab to holders of System.Workflow.Tasks. Failing that, it shows the tab to
	 * users with at least one assigned activity, so a user without the right still reaches the
	 * work list.
	 */
	private static MenuData getTasksMenuData(String username, int order, Connection connection, boolean forceShow) throws SQLException {
		String rights = "System.Workflow.Tasks";
		String path = "/ShowWorkListAction.do";
		String message = MessageHelper.getMessage("Zadania");
		
		MenuData taskMenuData = getMenuData(username, rights, path, message, order, connection, forceShow);
		if(taskMenuData != null) {
			return taskMenuData;
		}
		
		if(userHasAssignedActivities(username)) {
			return new MenuData(path, message, order);
		}
		
		return null;
	}
	
	/**
	 * This check does not receive the shared connection that the right checks use.
	 */
	private static boolean userHasAssignedActivities(String username) {
		return !ActivityMisc.checkActivitiesAssignedToUser(username).isEmpty();
	}
	
	/**
	 * Same two-step rule as the tasks tab: the System.Reports right, or else at least one public
	 * or private report available to the user.
	 */
	private static MenuData getReportsMenuData(String username, int order, Connection connection, boolean forceShow) throws SQLException {
		String rights = "System.Reports";
		String path = "/ShowReports.do";
		String message = MessageHelper.getMessage("Raporty");
		
		MenuData reportsMenuData = getMenuData(username, rights, path, message, order, connection, forceShow);
		if(reportsMenuData != null) {
			return reportsMenuData;
		}
		
		if(userHasReports(username)) {
			return new MenuData(path, message, order);
		}
		
		return null;
	}

	private static boolean userHasReports(String username) {
		DBManagement dbm = new DBManagement();
		// Both report types are always queried, and either non-empty list is enough to show the
		// tab.
		ArrayList alReports = dbm.GetAllReportsForUserWithType(username, "public");
		ArrayList alPrivReports = dbm.GetAllReportsForUserWithType(username, "private");
		
		return alReports.size() > 0 || alPrivReports.size() > 0;
	}
	
}

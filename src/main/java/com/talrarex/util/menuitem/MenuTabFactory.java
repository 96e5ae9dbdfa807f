package com.talrarex.util.menuitem;

import com.talrarex.database.DBManagement;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.util.Authorization;
import com.talrarex.util.MenuData;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuTabFactory {

    public static Logger log = LoggerFactory.getLogger(MenuTabFactory.class);

    /**
     * Gets representation of all tabs, which will be displayed  in this
     * user's main menu
     *
     * @param username - user's login
     * @return list of tabs' representation
     */
    public static List<MenuData> getMenuItems(String username) {

        List<MenuData> alMenuItems = new ArrayList<MenuData>();

        boolean isAdmin = "admin".equals(username);

        //Clear cache in order to check with current actual data
        MenuTabCache.clear(username);

        Connection con = null;

        try {
            con = DBUtils.connectToDB();

            //Operation panel
            if (showOperationPanel(username)) {
                alMenuItems.add(getMenuData(username, null,
                        "/ShowOperationPanelElementsView.do", MessageHelper.getMessage("Panel_uzytkownika"), 0));
            }

            //Administration
            alMenuItems.add(getMenuData(username, "System.Admin",
                    "/Admin.do", MessageHelper.getMessage("Administracja"), 10, con, isAdmin));

            //Tasks
            alMenuItems.add(getTasksMenuData(username, 20, con, isAdmin));

            //Processes
            alMenuItems.add(getMenuData(username, "System.Workflow.Processes.create",
                    "/ViewProcessesToStart.do", MessageHelper.getMessage("Utworz_proces"), 30, con, isAdmin));

            //Archive
            alMenuItems.add(getArchiveMenuData(username, "/ShowArchiveViews.do",
                    MessageHelper.getMessage("Archiwum"), 40, con, isAdmin));

            //Views
            if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
                alMenuItems.add(getMenuData(username, "System.Views",
                        "/ShowUserViews.do", MessageHelper.getMessage("Widoki"), 50, con, isAdmin));
            } else {
                alMenuItems.add(getMenuData(username, null,
                        "/ShowUserViews.do", MessageHelper.getMessage("Widoki"), 50));
            }


            //Reports
            alMenuItems.add(getReportsMenuData(username, 60, con, isAdmin));

            //Calendar
            if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
                alMenuItems.add(getMenuData(username, "System.Workflow.Calendar",
                        "/ShowCalendar.do", MessageHelper.getMessage("Kalendarz"), 70, con, isAdmin));
            }

            //Search
            alMenuItems.add(getMenuData(username, "System.Workflow.Processes.view",
                    "/UseUserSearchViewVariables.do", MessageHelper.getMessage("Wyszukiwanie"), 80, con, isAdmin));

            //Stats
            alMenuItems.add(getMenuData(username, "System.Workflow.Processes.stats",
                    "/StatsForm.do", MessageHelper.getMessage("Statystyki"), 90, con, isAdmin));

            //Modules
            alMenuItems.add(getMenuData(username, "system.plugins",
                    "/Plugins.do", MessageHelper.getMessage("Moduly"), 100, con, isAdmin));

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e);
        } finally {
            DBUtils.closeConnection(con);
        }
        return alMenuItems;
    }

    /**
     * Gets information whether user has to have operation panel.
     * This is checked either by checking user settings: if operation panel is set to be user's default view,
     * or if user's first operation panel (OperationPanelTable) has at least one operation panel view (OperationPanelView)
     *
     * @param username user's login
     * @return true if operation panel must be shown
     */
    private static boolean showOperationPanel(String username) {
        OperationPanelTable firstUserOpPanel = OperationPanelMethods.getFirstOperationPanelForUser(username);

        String defaultUserView = ServiceFactory.getUserSettingsService().getSettings(username).get(UserSettingsService.UserSetting.DEFAULT_VIEW.getName());
        boolean panelAsDefaultView =
                "operationPanel".equals(defaultUserView);
        if (panelAsDefaultView) {
            return true;
        } else {
            return firstUserOpPanel == null ? false
                    : (OperationPanelView.GetAllOperationPanelView(null, firstUserOpPanel.getId().toString()).size() > 0 ? true
                    : false);
        }
    }

    /**
     * Gets representation of single tab, always shown
     *
     * @param username - user's login
     * @param rights   - rights required in order to see this tab
     *                 (not checked by this method)
     * @param path     - path to tab's target resources
     * @param name     - tab's name
     * @param order    - tab's order in main menu
     * @return tab's representation
     */
    private static MenuData getMenuData(String username, String rights, String path, String name, int order) throws SQLException {
        return getMenuData(username, rights, path, name, order, null, true);
    }

    /**
     * Gets representation of single tab
     *
     * @param username - user's login
     * @param rights   - rights required in order to see this tab
     * @param path     - path to tab's target resources
     * @param name     - tab's name
     * @param order    - tab's order in main menu
     * @param forceShow - if set to true, then given rights will not be checked and
     *                 tab will be always returned,
     * @return tab's representation
     */
    private static MenuData getMenuData(String username, String rights, String path,
                                        String name, int order, Connection connection, boolean forceShow) throws SQLException {
        if (forceShow) {
            return new MenuData(path, name, order);
        } else {
            boolean hasRights = false;
            if ((rights != null) && StringUtils.isNotBlank(rights)) {
                int iRes = Authorization.checkRight(connection, rights, username, false, false);
                if (iRes == 1 || iRes == 0) {
                    hasRights = true;
                }
            }
            if (hasRights) {
                return new MenuData(path, name, order);
            } else {
                return null;
            }
        }
    }

    /**
     * Gets representation of Tasks' tab
     *
     * @param username - user's login
     * @param order    - tab's order in main menu
     * @param forceShow - if set to true, then rights will be ignored and
     *                 tab will be always returned
     * @return Tasks' tab's representation
     */
    private static MenuData getTasksMenuData(String username, int order, Connection connection,
                                             boolean forceShow) throws SQLException {
        final String rights = "System.Workflow.Tasks";
        final String path = "/ShowWorkListAction.do";
        final String message = MessageHelper.getMessage("Zadania");

        MenuData taskMenuData = getMenuData(username, rights, path, message, order, connection, forceShow);

        if (taskMenuData != null) {
            return taskMenuData;
        } else if (userHasAssignedActivities(username)) {
            return new MenuData(path, message, order);
        } else {
            return null;
        }
    }

    /**
     * Gets if user has any activities assigned
     *
     * @param username user's login
     * @return if user has any activities assigned
     */
    private static boolean userHasAssignedActivities(String username) {
        return !ActivityMisc
                .checkActivitiesAssignedToUser(username).isEmpty();
    }

    /**
     * Gets representation of Archive's tab
     *
     * @param username - user's login
     * @param order    - tab's order in main menu
     * @param forceShow - if set to true, then rights will be ignored and
     *                 tab will be always returned
     * @return Archive's tab's representation
     */
    private static MenuData getArchiveMenuData(String username, String path,
                                               String name, int order, Connection connection, boolean forceShow) {
        if (forceShow) {
            return new MenuData(path, name, order);
        } else {
            boolean hasRights = hasRights(connection, username);
            if (hasRights) {
                return new MenuData(path, name, order);
            } else {
                return null;
            }
        }
    }

    /**
     * Checks if user has any rights to any of defined document classes
     *
     * @return true if user has, false otherwise
     */
    private static boolean hasRights(Connection connection, String username) {
        List<DocumentClass> allDocClasses = ServiceFactory.getDocumentClassService().getAll();
        for (DocumentClass docClass : allDocClasses) {
            int right;
            try {
                right = getRight(docClass, connection, username);
            } catch (SQLException e) {
                right = -1;
            }
            if (right == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets if user has any right to given document class
     * @param docClass document class to check
     * @param username user's login
     * @return user's right in very basic form
     * @throws SQLException on database error
     */
    private static int getRight(DocumentClass docClass, Connection connection, String username) throws SQLException {
        String rightType = "system.archive.docclasses." + docClass.getId();
        int right = Authorization.checkRight(connection, rightType + ".read", username, false, false);
        if (right != 0) {
            right = Authorization.checkRight(connection, rightType + ".release.archive", username, false, false);
        }
        return right;
    }

    /**
     * Gets representation of Reports' tab
     *
     * @param username - user's login
     * @param order    - tab's order in main menu
     * @param forceShow - if set to true, then rights will be ignored and
     *                 tab will be always returned
     * @return Reports' tab's representation
     */
    private static MenuData getReportsMenuData(String username, int order,
                                               Connection connection, boolean forceShow) throws SQLException {
        final String rights = "System.Reports";
        final String path = "/ShowReports.do";
        final String message = MessageHelper.getMessage("Raporty");

        MenuData reportsMenuData = getMenuData(username, rights, path, message, order, connection, forceShow);

        if (reportsMenuData != null) {
            return reportsMenuData;
        } else if (userHasReports(username)) {
            return new MenuData(path, message, order);
        } else {
            return null;
        }
    }

    /**
     * Gets if any reports are assigned to user
     *
     * @param username user's login
     * @return true if user has at least one report assigned
     */
    private static boolean userHasReports(String username) {
        DBManagement dbm = new DBManagement();
        ArrayList alReports = dbm.GetAllReportsForUserWithType(username, "public");
        ArrayList alPrivReports = dbm.GetAllReportsForUserWithType(username, "private");
        return alReports.size() > 0 || alPrivReports.size() > 0;
    }
}

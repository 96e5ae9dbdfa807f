package com.valdador.plugin.dashboard;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.web.support.AddGadgetResult;
import com.valdador.plugin.dashboard.web.support.GadgetAppendLayout;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboardTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dashboard and gadget operations. Methods without a user argument act for the current user; those
 * declaring UnauthorizedException report access failures through it.
 */
public interface DashboardService {

    /**
     * Returns default dashboard for current user (or for current user's most dominant role)
     *
     * @return Dashboard or null if not exists
     */
    Dashboard getDefaultOrOldestDashboard();

    /**
     * Declares no UnauthorizedException and takes no user, so it looks up the current user's
     * default only.
     */
    Dashboard getDefaultDashboard();

    /**
     * Same lookup for an explicitly given user instead of the current one.
     */
    Dashboard getDefaultDashboard(User user);

    /**
     * Returns default dashboard for group
     *
     * @return Dashboard or null if not exists
     */
    Dashboard getDefaultDashboard(UserGroup userGroup);

    /**
     * Returns dashboard if current user has access to it
     *
     * @return Dashboard or null if not exists
     */
    Dashboard getDashboard(Long id) throws UnauthorizedException;

    /**
     * Returns dashboard by id with gadgets
     */
    Dashboard getDashboard(Long id, Boolean withGadgets);

    /**
     * Returns dashboard if current user has access to it.
     * Throws exception if dashboard not exists.
     *
     * @return Dashboard if current user has access
     * @throws DashboardNotFoundException if dashboard with given id is not found
     * @throws UnauthorizedException      if current user does not have access to dashboard
     */
    Dashboard getRequiredDashboard(Long id) throws UnauthorizedException, DashboardNotFoundException;

    /**
     * Creates new empty dashboard and sets current user as its owner
     *
     * @return Created dashboard
     */
    Dashboard createDashboard(String name, String description, String abbreviation, String color) throws DashboardAlreadyExistsException;

    /**
     * Creates new empty dashboard and sets given user as its owner
     */
    Dashboard createDashboard(User user, String name, String description, String abbreviation, String color) throws DashboardAlreadyExistsException, UnauthorizedException;

    /**
     * Removes dashboard created by current user
     *
     * @throws UnauthorizedException when current user does not have permission to remove dashboard
     */
    void deleteDashboard(Long id) throws UnauthorizedException;

    /**
     * Updates dashboard with given data
     */
    void updateDashboard(Dashboard dashboard, Boolean withGadgets);

    /**
     * Updates dashboard with given data if current user has access
     */
    void updateDashboard(Dashboard dashboard) throws UnauthorizedException;

    /**
     * Appends a copy of each gadget from source dashboard to target dashboard
     */
    void importGadgets(Dashboard target, Dashboard source) throws UnauthorizedException;

    /**
     * Marks dashboard as default for user
     */
    void setUserDefaultDashboard(User user, Dashboard dashboard) throws UnauthorizedException;

    /**
     * Marks dashboard as default for group
     */
    void setGroupDefaultDashboard(UserGroup userGroup, Dashboard dashboard) throws UnauthorizedException;

    /**
     * Returns gadget by id
     *
     * @param gadgetId Id of gadget
     */
    Gadget getGadget(Long gadgetId) throws UnauthorizedException;

    /**
     * Appends the gadget to the end of dashboard
     */
    Gadget addGadget(Dashboard dashboard, String gadgetKey) throws UnauthorizedException;

    /**
     * Removes gadget from the dashboard
     */
    void removeGadget(Dashboard dashboard, Long gadgetId) throws UnauthorizedException;

    List<UserDashboard> getAll();

    /**
     * names is varargs, so a call with no names passes an empty array, not null.
     */
    List<UserDashboardTranslation> getUserDashboardTranslationsForLocale(Locale locale, String... names);

    void updateUserDashboardTranslation(Long dashboardId, String name);

    void deleteUserDashboardTranslation(Long dashboardId);

    Long addUserDashboardTranslation(Long dashboardId, UserDashboardTranslation translation);

    public void deleteUserDashboardTranslationsForLocale(Locale locale);

    /**
     * Overload without a locale; the three-argument form below takes one explicitly.
     */
    String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType field);

    public String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType field, Locale locale);

    /**
     * Takes the user explicitly, so access can be checked for someone other than the current user.
     */
    boolean hasUserAccessToDashboard(User user, Dashboard dashboard);

    /**
     * Works on ids and a plugin id rather than entities; the outcome comes back in
     * AddGadgetResult, and no checked exception is declared.
     */
    AddGadgetResult appendGadgetToDashboard(Long userDashboardId, String pluginId, Map<String, String> properties, GadgetAppendLayout layout);

    /**
     * Update gadget specific properties
     *
     * @param gadget         update object
     * @param configurations additional properties map
     */
    void updateGadgetProperties(DashboardGadget gadget, Map<String, Property<?>> configurations);

    /**
     * Updates layout in gadgets
     *
     * @param id     id of gadget
     * @param layout new layout
     */
    void updateGadgetLayout(Long id, Layout layout);

}

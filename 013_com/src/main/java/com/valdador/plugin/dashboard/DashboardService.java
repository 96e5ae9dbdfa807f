/*
 * Declares the operations callers use on dashboards: lookup by id or by default, creation, update
 * and deletion, adding, removing and changing gadgets, assigning default dashboards per user and
 * per group, and per-locale translations of dashboard fields. Several methods come in pairs, where
 * one declares UnauthorizedException and the other takes a Boolean skipPermissionCheck and
 * declares no checked exception. The overload a caller picks therefore decides whether it must
 * handle a permission failure.
 */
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

public interface DashboardService {
    Dashboard getDefaultOrOldestDashboard();
    Dashboard getDefaultDashboard();
    Dashboard getDefaultDashboard(User user);
    Dashboard getDefaultDashboard(UserGroup group);
    /**
     * Declares UnauthorizedException, so callers must handle a denied read. The overload below
     * takes skipPermissionCheck and declares no checked exception.
     */
    Dashboard getDashboard(Long dashboardId) throws UnauthorizedException;
    Dashboard getDashboard(Long dashboardId, Boolean skipPermissionCheck);
    /**
     * Also declares DashboardNotFoundException, so a missing id surfaces as a checked exception
     * that callers must catch or pass on.
     */
    Dashboard getRequiredDashboard(Long dashboardId) throws UnauthorizedException, DashboardNotFoundException;
    Dashboard createDashboard(DashboardProperties properties) throws DashboardAlreadyExistsException;
    /**
     * Both creation methods declare DashboardAlreadyExistsException. Only the variant that takes
     * an explicit owner also declares UnauthorizedException.
     */
    Dashboard createDashboard(User owner, DashboardProperties properties) throws DashboardAlreadyExistsException, UnauthorizedException;
    void deleteDashboard(Long dashboardId) throws UnauthorizedException;
    /**
     * Same pairing as getDashboard: this overload takes the flag and declares nothing, while the
     * next one declares UnauthorizedException.
     */
    void updateDashboard(Dashboard dashboard, Boolean skipPermissionCheck);
    void updateDashboard(Dashboard dashboard) throws UnauthorizedException;
    void importGadgets(Dashboard target, Dashboard source) throws UnauthorizedException;
    void setUserDefaultDashboard(User user, Dashboard dashboard) throws UnauthorizedException;
    void deleteUserDefaultDashboard(User user);
    void setGroupDefaultDashboard(UserGroup group, Dashboard dashboard) throws UnauthorizedException;
    Gadget getGadget(Long gadgetId) throws UnauthorizedException;
    Gadget addGadget(Dashboard dashboard, String gadgetKey) throws UnauthorizedException;
    void removeGadget(Dashboard dashboard, Long gadgetId) throws UnauthorizedException;
    List<UserDashboard> getAll();
    /**
     * fieldNames is varargs, so a call may pass none. The result holds translation entities, not
     * resolved strings.
     */
    List<UserDashboardTranslation> getUserDashboardTranslationsForLocale(Locale locale, String... fieldNames);
    void updateUserDashboardTranslation(Long translationId, String value);
    void deleteUserDashboardTranslation(Long translationId);
    Long addUserDashboardTranslation(Long dashboardId, UserDashboardTranslation translation);
    void deleteUserDashboardTranslationsForLocale(Locale locale);
    String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType fieldType);
    String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType fieldType, Locale locale);
    boolean hasUserAccessToDashboard(User user, Dashboard dashboard);
    /**
     * Takes a dashboard id and plain String-to-String properties, returns an AddGadgetResult, and
     * declares no checked exception. By contrast, addGadget takes a Dashboard and declares
     * UnauthorizedException, and updateGadgetProperties takes typed Property values.
     */
    AddGadgetResult appendGadgetToDashboard(Long dashboardId, String gadgetKey, Map<String, String> properties, GadgetAppendLayout layout);
    void updateGadgetProperties(DashboardGadget gadget, Map<String, Property<?>> properties);
    void updateGadgetLayout(Long gadgetId, Layout layout);
}

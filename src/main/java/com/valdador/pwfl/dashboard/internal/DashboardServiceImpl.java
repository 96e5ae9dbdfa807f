/*
 * Manages user dashboards, their gadgets, default choices and name translations, combining the
 * dashboard DAOs with the system dashboards of SystemDashboardService. Access checks go through
 * hasUserAccessToDashboard for the user reloaded by name from the thread's user context. New and
 * imported gadgets are stacked below the lowest existing gadget, computed from the layouts by
 * bottom. Property values live as DashboardGadgetProperty rows that DashboardGadget lays over its
 * definition's defaults. Several updates only change loaded objects and leave writing them to the
 * surrounding transaction.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.web.support.AddGadgetResult;
import com.valdador.plugin.dashboard.web.support.GadgetAppendLayout;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DashboardFinder;
import com.valdador.pwfl.dashboard.persistence.DashboardTranslationDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;
import com.valdador.pwfl.dashboard.persistence.GadgetDao;
import com.valdador.pwfl.dashboard.util.UserDashboardUtils;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * The user dashboards, their gadgets, defaults and translations, over the dashboard DAOs; the
 * current user is the one of the thread's user context. Every public method runs in a transaction.
 */
@Service
@Transactional
public class DashboardServiceImpl implements DashboardService {

    @Autowired
    private DashboardDao dashboardDao;

    @Autowired
    private DashboardFinder dashboardFinder;

    @Autowired
    private DefaultDashboardDao defaultDashboardDao;

    @Autowired
    private GadgetDao gadgetDao;

    @Autowired
    private DashboardTranslationDao translationDao;

    @Autowired
    private SystemDashboardService systemDashboardService;

    @Autowired
    private GadgetDefinitionRegistry gadgetDefinitionRegistry;

    @Autowired
    private UserService userService;

    @Override
    public Dashboard getDefaultOrOldestDashboard() {
        Dashboard dashboard = getDefaultDashboard();
        // With no default, falls back to the oldest dashboard available to the current user.
        return dashboard != null ? dashboard : defaultDashboardDao.getOldestAvailableDashboard(currentUser());
    }

    @Override
    public Dashboard getDefaultDashboard() {
        return getDefaultDashboard(currentUser());
    }

    /**
     * The user's own default first, then the default of one of the user's groups.
     */
    @Override
    public Dashboard getDefaultDashboard(User user) {
        // Within each level a stored user dashboard beats a system one. The order is the user's
        // user dashboard, the user's system dashboard, the group user dashboard, then the group
        // system dashboard; the result is null when all four are empty.
        Dashboard dashboard = defaultDashboardDao.getDefaultUserDashboardForUser(user);
        if (dashboard == null) {
            dashboard = systemDashboardService.findDefaultSystemDashboardForUser(user).orElse(null);
        }
        if (dashboard == null) {
            dashboard = defaultDashboardDao.getDefaultUserDashboardForUserGroup(user);
        }
        return dashboard != null ? dashboard : systemDashboardService.findDefaultSystemDashboardForUserGroup(user).orElse(null);
    }

    @Override
    public Dashboard getDefaultDashboard(UserGroup userGroup) {
        // Same rule for one group: its stored user dashboard, or else its system default.
        Dashboard dashboard = defaultDashboardDao.getDefaultUserDashboardForGroup(userGroup);
        return dashboard != null ? dashboard : systemDashboardService.findDefaultSystemDashboardForGroup(userGroup).orElse(null);
    }

    @Override
    public Dashboard getDashboard(Long id) throws UnauthorizedException {
        UserDashboard dashboard = dashboardDao.get(id, UserDashboard.JOIN_GADGETS);
        // A missing id returns null without a check; an existing dashboard the user cannot reach
        // throws.
        if (dashboard != null) {
            checkAccess(dashboard);
        }
        return dashboard;
    }

    @Override
    public Dashboard getDashboard(Long id, Boolean withGadgets) {
        // No access check here; a null Boolean counts as false.
        return Boolean.TRUE.equals(withGadgets) ? dashboardDao.get(id, UserDashboard.JOIN_GADGETS) : dashboardDao.get(id);
    }

    @Override
    public Dashboard getRequiredDashboard(Long id) throws UnauthorizedException, DashboardNotFoundException {
        // Goes through the checked lookup, so an unreachable dashboard throws
        // UnauthorizedException before the not-found case is tested.
        Dashboard dashboard = getDashboard(id);
        if (dashboard == null) {
            throw new DashboardNotFoundException(String.valueOf(id));
        }
        return dashboard;
    }

    @Override
    public Dashboard createDashboard(String name, String description, String abbreviation, String color) throws DashboardAlreadyExistsException {
        return create(currentUser(), name, description, abbreviation, color);
    }

    @Override
    public Dashboard createDashboard(User user, String name, String description, String abbreviation, String color) throws DashboardAlreadyExistsException {
        return create(user, name, description, abbreviation, color);
    }

    private UserDashboard create(User owner, String name, String description, String abbreviation, String color) throws DashboardAlreadyExistsException {
        // Names are unique per owner only: two users may each have a dashboard called Sales, but
        // one user may not have two.
        if (dashboardDao.findDashboardByUserAndName(owner, name).isPresent()) {
            throw new DashboardAlreadyExistsException(name);
        }
        UserDashboard dashboard = new UserDashboard();
        dashboard.setOwner(owner);
        dashboard.setName(name);
        dashboard.setDescription(description);
        dashboard.setAbbreviation(abbreviation);
        // A null color keeps whatever the new UserDashboard starts with.
        if (color != null) {
            dashboard.setColor(color);
        }
        dashboard.setCreationDate(new Date());
        dashboardDao.save(dashboard);
        return dashboard;
    }

    @Override
    public void deleteDashboard(Long id) throws UnauthorizedException {
        UserDashboard dashboard = dashboardDao.get(id);
        if (dashboard == null) {
            return;
        }
        // Deleting needs ownership as decided by UserDashboardUtils.isOwner, not just access.
        if (!UserDashboardUtils.isOwner(currentUser(), dashboard)) {
            throw new UnauthorizedException("Dashboard " + dashboard + " is not owned by the current user");
        }
        dashboardDao.delete(dashboard);
    }

    /**
     * With gadgets the whole dashboard is merged; without them only its own fields are written.
     */
    @Override
    public void updateDashboard(Dashboard dashboard, Boolean withGadgets) {
        // Only UserDashboard instances are handled; a system dashboard would fail this cast.
        UserDashboard changed = (UserDashboard) dashboard;
        if (Boolean.TRUE.equals(withGadgets)) {
            dashboardDao.merge(changed);
            return;
        }
        // Copies the five own fields onto the loaded row, with no save call after. Gadgets and
        // creation date stay as stored.
        UserDashboard stored = dashboardDao.get(changed.getId());
        stored.setOwner(changed.getOwner());
        stored.setName(changed.getName());
        stored.setDescription(changed.getDescription());
        stored.setAbbreviation(changed.getAbbreviation());
        stored.setColor(changed.getColor());
    }

    @Override
    public void updateDashboard(Dashboard dashboard) throws UnauthorizedException {
        checkAccess(dashboard);
        UserDashboard stored = dashboardDao.get(((UserDashboard) dashboard).getId());
        // Passes when the current user owns the stored row, or when the owner on the incoming
        // object already owns it.
        if (!UserDashboardUtils.isOwner(currentUser(), stored) && !UserDashboardUtils.isOwner(((UserDashboard) dashboard).getOwner(), stored)) {
            throw new UnauthorizedException("Dashboard " + dashboard + " is not owned by the current user");
        }
        updateDashboard(dashboard, false);
    }

    /**
     * The copies go below the target's gadgets, in the source's order, with the values that the
     * source's gadgets hold.
     */
    @Override
    public void importGadgets(Dashboard target, Dashboard source) throws UnauthorizedException {
        checkAccess(target);
        checkAccess(source);
        UserDashboard targetDashboard = dashboardDao.get(((UserDashboard) target).getId(), UserDashboard.JOIN_GADGETS);
        // Source gadgets keep their spacing but shift down. With target gadgets at y 0 height 4
        // and y 4 height 3, the offset is 7, so a source gadget at y 2 lands at y 9.
        int offset = bottom(targetDashboard);
        for (Gadget gadget : source.getGadgets()) {
            Layout layout = copy(gadget.getLayout());
            layout.setPositionY(offset + layout.getPositionY());
            DashboardGadget copy = new DashboardGadget(targetDashboard, gadget.getKey(), layout);
            // Stored gadgets copy only the values the user set; other gadgets copy the raw value
            // of every property.
            if (gadget instanceof DashboardGadget) {
                ((DashboardGadget) gadget).getGadgetProperties().forEach(property ->
                        copy.getGadgetProperties().add(new DashboardGadgetProperty(copy, property.getName(), property.getValue())));
            } else {
                gadget.getProperties().values().forEach(property ->
                        copy.getGadgetProperties().add(new DashboardGadgetProperty(copy, property.getName(), property.getRawValue())));
            }
            targetDashboard.getDashboardGadgets().add(copy);
            gadgetDao.save(copy);
        }
    }

    @Override
    public void setUserDefaultDashboard(User user, Dashboard dashboard) throws UnauthorizedException {
        // The access check is made for the given user, not the current one.
        if (!hasUserAccessToDashboard(user, dashboard)) {
            throw new UnauthorizedException("Dashboard " + dashboard + " is not available to user " + user.getUserName());
        }
        // System and user dashboards are kept as defaults by separate DAO methods.
        if (dashboard instanceof SystemDashboard) {
            defaultDashboardDao.setDefaultSystemDashboardForUser(user, (SystemDashboard) dashboard);
        } else {
            defaultDashboardDao.setDefaultUserDashboardForUser(user, (UserDashboard) dashboard);
        }
    }

    @Override
    public void setGroupDefaultDashboard(UserGroup userGroup, Dashboard dashboard) throws UnauthorizedException {
        if (dashboard instanceof SystemDashboard) {
            String id = ((SystemDashboard) dashboard).getId();
            // A system dashboard must be among the group's, matched by id.
            if (systemDashboardService.getSystemDashboardsForGroup(userGroup).stream().noneMatch(available -> available.getId().equals(id))) {
                throw new UnauthorizedException("Dashboard " + dashboard + " is not available to group " + userGroup.getName());
            }
            defaultDashboardDao.setDefaultSystemDashboardForGroup(userGroup, (SystemDashboard) dashboard);
            return;
        }
        Long id = ((UserDashboard) dashboard).getId();
        // A user dashboard must be among those the finder reports as available to the group.
        if (dashboardFinder.findAvailableTo(userGroup).getData().stream().noneMatch(available -> available.getId().equals(id))) {
            throw new UnauthorizedException("Dashboard " + dashboard + " is not available to group " + userGroup.getName());
        }
        defaultDashboardDao.setDefaultUserDashboardForGroup(userGroup, (UserDashboard) dashboard);
    }

    @Override
    public Gadget getGadget(Long gadgetId) throws UnauthorizedException {
        DashboardGadget gadget = gadgetDao.get(gadgetId);
        // A missing gadget returns null without a check; an existing one needs access to its
        // dashboard.
        if (gadget != null) {
            checkAccess(gadget.getDashboard());
        }
        return gadget;
    }

    @Override
    public Gadget addGadget(Dashboard dashboard, String gadgetKey) throws UnauthorizedException {
        checkAccess(dashboard);
        // An unknown key raises IllegalArgumentException, not a checked exception. No property
        // values are stored, so the definition's defaults apply.
        GadgetDefinition definition = gadgetDefinitionRegistry.getByGadgetKey(gadgetKey)
                .orElseThrow(() -> new IllegalArgumentException("Gadget module with key [" + gadgetKey + "] not found"));
        return append(dashboardDao.get(((UserDashboard) dashboard).getId(), UserDashboard.JOIN_GADGETS), definition,
                definition.getDefaultWidth(), null, Map.of());
    }

    @Override
    public void removeGadget(Dashboard dashboard, Long gadgetId) throws UnauthorizedException {
        checkAccess(dashboard);
        UserDashboard stored = dashboardDao.get(((UserDashboard) dashboard).getId(), UserDashboard.JOIN_GADGETS);
        // The gadget is removed from the loaded collection only; no DAO delete is called.
        stored.getDashboardGadgets().remove(stored.getGadget(gadgetId));
    }

    @Override
    public List<UserDashboard> getAll() {
        return dashboardDao.getAll();
    }

    @Override
    public List<UserDashboardTranslation> getUserDashboardTranslationsForLocale(Locale locale, String... names) {
        return translationDao.findByLocale(locale, names);
    }

    @Override
    public void updateUserDashboardTranslation(Long dashboardId, String name) {
        // Looked up by the given dashboard id, and only its value is changed.
        UserDashboardTranslation translation = translationDao.get(dashboardId);
        translation.setValue(name);
        translationDao.update(translation);
    }

    @Override
    public void deleteUserDashboardTranslation(Long dashboardId) {
        translationDao.delete(translationDao.get(dashboardId));
    }

    /**
     * A second translation of the same field into the same locale is refused.
     */
    @Override
    public Long addUserDashboardTranslation(Long dashboardId, UserDashboardTranslation translation) {
        // The dashboard id is used only when the translation has no entity yet.
        if (translation.getTranslatedEntity() == null) {
            translation.setTranslatedEntity(dashboardDao.get(dashboardId));
        }
        // A duplicate makes Assert throw IllegalArgumentException before anything is saved.
        Assert.isTrue(!translationDao.translationExists(translation), "The translation of this field already exists");
        return translationDao.save(translation);
    }

    @Override
    public void deleteUserDashboardTranslationsForLocale(Locale locale) {
        translationDao.findByLocale(locale).forEach(translationDao::delete);
    }

    @Override
    public String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType field) {
        // Uses the locale Spring keeps for the current thread.
        return getUserDashboardTranslation(dashboardId, field, LocaleContextHolder.getLocale());
    }

    @Override
    public String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType field, Locale locale) {
        return translationDao.getUserDashboardTranslation(dashboardId, field, locale);
    }

    @Override
    public boolean hasUserAccessToDashboard(User user, Dashboard dashboard) {
        // System dashboards are looked up by id for the user, user dashboards are checked by the
        // DAO, and any other Dashboard kind gets no access.
        if (dashboard instanceof SystemDashboard) {
            return systemDashboardService.findSystemDashboardForUser(((SystemDashboard) dashboard).getId(), user).isPresent();
        }
        return dashboard instanceof UserDashboard && dashboardDao.isDashboardAccessibleForUser((UserDashboard) dashboard, user);
    }

    @Override
    public AddGadgetResult appendGadgetToDashboard(Long userDashboardId, String pluginId, Map<String, String> properties, GadgetAppendLayout layout) {
        // Reports failures in the result instead of throwing, and checks no access.
        UserDashboard dashboard = dashboardDao.get(userDashboardId, UserDashboard.JOIN_GADGETS);
        if (dashboard == null) {
            return new AddGadgetResult(false, null, "Dashboard with id " + userDashboardId + " not found");
        }
        Optional<GadgetDefinition> definition = gadgetDefinitionRegistry.getByGadgetKey(pluginId);
        if (!definition.isPresent()) {
            return new AddGadgetResult(false, null, "Gadget module with key [" + pluginId + "] not found");
        }
        // An explicit layout width wins over the definition's default; the height is the layout's,
        // or null.
        Integer width = layout != null && layout.getWidth() != null ? layout.getWidth() : definition.get().getDefaultWidth();
        DashboardGadget gadget = append(dashboard, definition.get(), width, layout != null ? layout.getHeight() : null, properties);
        return new AddGadgetResult(true, gadget.getId(), null);
    }

    /**
     * A value for a property that the gadget already stores replaces it; any other is added.
     */
    @Override
    public void updateGadgetProperties(DashboardGadget gadget, Map<String, Property<?>> configurations) {
        // Only the id of the given gadget is used; values are written onto the stored one.
        DashboardGadget stored = gadgetDao.get(gadget.getId());
        configurations.forEach((name, property) -> {
            // The first stored row with the name is updated; a name with no row gets a new one.
            Optional<DashboardGadgetProperty> existing = stored.getGadgetProperties().stream()
                    .filter(candidate -> candidate.getName().equals(name)).findFirst();
            if (existing.isPresent()) {
                existing.get().setValue(property.getRawValue());
            } else {
                stored.getGadgetProperties().add(new DashboardGadgetProperty(stored, name, property.getRawValue()));
            }
        });
    }

    @Override
    public void updateGadgetLayout(Long id, Layout layout) {
        // The whole layout is replaced.
        gadgetDao.get(id).setLayout(layout);
    }

    /**
     * Places the gadget at x 0 on the first free row. Property rows are added before initialize,
     * so processProperty sees them and the returned gadget shows the given values over the
     * defaults.
     */
    private DashboardGadget append(UserDashboard dashboard, GadgetDefinition definition, Integer width, Integer height, Map<String, String> properties) {
        Layout layout = new Layout();
        layout.setPositionY(bottom(dashboard));
        layout.setPositionX(0);
        layout.setWidth(width);
        layout.setHeight(height);
        DashboardGadget gadget = new DashboardGadget(dashboard, definition.getKey(), layout);
        properties.forEach((name, value) -> gadget.getGadgetProperties().add(new DashboardGadgetProperty(gadget, name, value)));
        gadget.initialize(definition);
        dashboard.getDashboardGadgets().add(gadget);
        gadgetDao.save(gadget);
        return gadget;
    }

    /**
     * The first free row below the dashboard's gadgets.
     */
    private static int bottom(UserDashboard dashboard) {
        // A missing height counts as 0 and an empty dashboard gives 0. For example, gadgets at y 0
        // height 4 and at y 6 with no height give max(4, 6) = 6.
        return dashboard.getDashboardGadgets().stream()
                .mapToInt(gadget -> gadget.getLayout().getPositionY() + (gadget.getLayout().getHeight() != null ? gadget.getLayout().getHeight() : 0))
                .max().orElse(0);
    }

    /**
     * Copies all six fields, so moving the copy leaves the source gadget's layout untouched.
     */
    private static Layout copy(Layout layout) {
        Layout copy = new Layout();
        copy.setPositionY(layout.getPositionY());
        copy.setPositionX(layout.getPositionX());
        copy.setWidth(layout.getWidth());
        copy.setHeight(layout.getHeight());
        copy.setCollapsed(layout.isCollapsed());
        copy.setFitHeight(layout.isFitHeight());
        return copy;
    }

    private void checkAccess(Dashboard dashboard) throws UnauthorizedException {
        if (!hasUserAccessToDashboard(currentUser(), dashboard)) {
            throw new UnauthorizedException("Dashboard " + dashboard + " is not available to the current user");
        }
    }

    private User currentUser() {
        // Reloads the user from UserService by the context user's name, so checks use the
        // service's User rather than the context's object.
        return userService.getUser(UserContext.current().getUser().getUserName());
    }
}

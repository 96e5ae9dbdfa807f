/*
 * Serves system dashboards and their gadgets to users and groups, and stores users' changes to
 * system gadget properties, with every public method running in a transaction. Per-user lookups go
 * through UserSystemDashboardCache, so ids are matched only among the dashboards the cache returns
 * for that user. Group lookups ask DashboardDefinitionProvider directly. Default-dashboard methods
 * read the default id from DefaultDashboardDao and then search the matching list, returning empty
 * when no default is recorded or the id is not in that list. Saving gadget properties invalidates
 * that user's cache entry.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;
import com.valdador.pwfl.dashboard.persistence.SystemDashboardGadgetPropertyDao;
import com.valdador.pwfl.workflow.CheckView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class SystemDashboardServiceImpl implements SystemDashboardService {

    private static final Logger log = LoggerFactory.getLogger(SystemDashboardServiceImpl.class);

    @Autowired
    private UserSystemDashboardCache userSystemDashboardCache;

    @Autowired
    private DefaultDashboardDao defaultDashboardDao;

    @Autowired
    private SystemDashboardGadgetPropertyDao systemDashboardGadgetPropertyDao;

    @Autowired
    private CheckView checkView;

    @Autowired
    private DashboardDefinitionProvider dashboardDefinitionProvider;

    @Override
    public List<SystemDashboard> getSystemDashboardsForUser(User user) {
        return userSystemDashboardCache.get(user);
    }

    @Override
    public List<SystemDashboard> getSystemDashboardsForGroup(UserGroup group) {
        return dashboardDefinitionProvider.getSystemDashboardsForGroup(group);
    }

    @Override
    public Dashboard getSystemDashboardForUser(String id, User user) throws DashboardNotFoundException {
        // Same search as findSystemDashboardForUser, but a missing match throws
        // DashboardNotFoundException carrying the id; if ids repeat, the first match wins.
        Optional<SystemDashboard> cachedSystemDashboard = userSystemDashboardCache.get(user).stream().filter(cachedDashboard -> cachedDashboard.getId().equals(id)).findFirst();
        if (!cachedSystemDashboard.isPresent()) {
            throw new DashboardNotFoundException(id);
        }
        return cachedSystemDashboard.get();
    }

    @Override
    public Optional<SystemDashboard> findSystemDashboardForUser(String systemDashboardId, User user) {
        // Ids are matched exactly, so a process dashboard has to be requested by its composed id,
        // for example "overview#p1"; a null id matches nothing and yields empty.
        return userSystemDashboardCache.get(user).stream().filter(dashboard -> dashboard.getId().equals(systemDashboardId)).findFirst();
    }

    @Override
    public Optional<SystemDashboard> findDefaultSystemDashboardForUser(User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        String systemDashboardId = defaultDashboardDao.getDefaultSystemDashboardIdForUser(user);
        if (systemDashboardId == null) {
            return Optional.empty();
        }
        return findSystemDashboardForUser(systemDashboardId, user);
    }

    @Override
    public Optional<SystemDashboard> findDefaultSystemDashboardForUserGroup(User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        String systemDashboardId = defaultDashboardDao.getDefaultSystemDashboardIdForUserGroup(user);
        if (systemDashboardId == null) {
            return Optional.empty();
        }
        // The group default is resolved among the dashboards cached for this user, so a group
        // default that is not in the user's list yields empty.
        return findSystemDashboardForUser(systemDashboardId, user);
    }

    @Override
    public Optional<SystemDashboard> findDefaultSystemDashboardForGroup(UserGroup group) {
        Assert.notNull(group, "[Assertion failed] - this argument is required; it must not be null");
        String systemDashboardId = defaultDashboardDao.getDefaultSystemDashboardIdForGroup(group);
        if (systemDashboardId == null) {
            return Optional.empty();
        }
        // Resolved against the group's own dashboard list from the definition provider rather than
        // any user cache.
        return getSystemDashboardsForGroup(group).stream().filter(systemDashboard -> systemDashboard.getId().equals(systemDashboardId)).findFirst();
    }

    @Override
    public Optional<SystemDashboardGadget> findGadgetForUser(User user, String gadgetId) {
        // Walks the gadgets of the user's dashboards in list order and returns the first gadget
        // whose system gadget id matches, even if that id occurs on several dashboards.
        return getSystemDashboardsForUser(user).stream()
                .flatMap(systemDashboard -> Arrays.stream(systemDashboard.getGadgets()))
                .filter(gadget -> gadget.getSystemGadgetId().equals(gadgetId))
                .findFirst();
    }

    @Override
    public void updateSystemGadgetProperties(User user, SystemDashboardGadget systemGadget) {
        Map<String, Property<?>> systemGadgetProperties = systemGadget.getProperties();
        // Loads the rows already saved for this user and gadget once, so each property below
        // either reuses its row or gets a new one.
        List<SystemDashboardGadgetProperty> persistedProperties = systemDashboardGadgetPropertyDao.getByUserAndSystemGadgetId(user, systemGadget.getSystemGadgetId());

        systemGadget.getProperties().forEach((key, value) -> {
            if (!systemGadgetProperties.containsKey(key)) {
                throw new IllegalArgumentException(String.format("Property %s could not be found in gadget %s", key, systemGadget.getSystemGadgetId()));
            }
            // Looks up the saved row by property name; orElse builds the fallback entity on every
            // iteration, but it is only used when no saved row has this name.
            SystemDashboardGadgetProperty systemDashboardGadgetProperty = persistedProperties.stream()
                    .filter(persistedProperty -> persistedProperty.getName().equals(key))
                    .findFirst()
                    .orElse(new SystemDashboardGadgetProperty(user, systemGadget.getSystemGadgetId(), value.getName(), value.getRawValue()));
            // Overwrites the value in both cases, so an existing row takes the gadget's current
            // raw value.
            systemDashboardGadgetProperty.setValue(value.getRawValue());
            systemDashboardGadgetPropertyDao.merge(systemDashboardGadgetProperty);
        });

        // Reached only after every property has been merged; if a merge throws, the loop stops
        // before the cache entry is invalidated.
        userSystemDashboardCache.invalidateForUser(user);
    }

    @Override
    public void deleteSystemDashboardGadgetPropsForUser(User user) {
        // Deletes each of the user's saved property rows one at a time through the DAO.
        systemDashboardGadgetPropertyDao.getByUser(user)
                .forEach(systemDashboardGadgetPropertyDao::delete);
    }

}

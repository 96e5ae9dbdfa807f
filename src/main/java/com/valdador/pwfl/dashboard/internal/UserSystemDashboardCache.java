/*
 * Caches each user's system dashboards, loading missing entries from DashboardDefinitionProvider
 * and dropping them a day after they were written. The cache is built in init, which must run
 * before any other method because they all use it. Entries are keyed only by User, so callers
 * invalidate by user, by group members or by a resource id resolved through UserService.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserSystemDashboardCache {

    private static final Logger log = LoggerFactory.getLogger(UserSystemDashboardCache.class);

    @Autowired
    private DashboardDefinitionProvider dashboardDefinitionProvider;

    @Autowired
    private UserService userService;

    @Autowired
    private CacheFactory cacheFactory;

    private PlusWorkflowCache<User, List<SystemDashboard>> userSystemDashboards;

    @PostConstruct
    private void init() {
        // The load function is called on a miss, so get never populates entries itself.
        DefaultCacheConfig<User, List<SystemDashboard>> cacheConfig = DefaultCacheConfig.<User, List<SystemDashboard>> builder()
                .expireAfterWrite(Duration.ofDays(1))
                .loadFunction(dashboardDefinitionProvider::getSystemDashboardsForUser)
                .build();
        this.userSystemDashboards = cacheFactory.createCache(SystemCacheId.USER_SYSTEM_DASHBOARDS_CACHE, cacheConfig);
    }

    public List<SystemDashboard> get(User user) {
        // A null user gets an empty list without touching the cache.
        if (user == null) {
            return Collections.emptyList();
        }

        List<SystemDashboard> systemDashboards = new ArrayList<>();
        // Any cache or load failure is logged and becomes an empty list, so callers cannot tell a
        // failure from a user with no system dashboards.
        try {
            systemDashboards = userSystemDashboards.get(user);
        } catch (Exception e) {
            log.error(String.format("Error occurred on trying to access system dashboard cache for user %s", user), e);
        }
        return systemDashboards;
    }

    public void invalidateForUser(User user) {
        userSystemDashboards.invalidate(user);
    }

    public void invalidateForGroup(UserGroup userGroup) {
        // Entries are keyed per user, so a group change is applied by clearing each member's
        // entry.
        userGroup.getUsers().forEach(this::invalidateForUser);
    }

    public void invalidateForResource(String resourceId, boolean isGroup) {
        // An id that resolves to no user or group is ignored.
        if (isGroup) {
            UserGroup group = userService.getGroup(resourceId, "users");
            if (group != null) {
                invalidateForGroup(group);
            }
        } else {
            User user = userService.getUser(resourceId);
            if (user != null) {
                invalidateForUser(user);
            }
        }
    }

    public void invalidateAll() {
        userSystemDashboards.invalidateAll();
    }
}

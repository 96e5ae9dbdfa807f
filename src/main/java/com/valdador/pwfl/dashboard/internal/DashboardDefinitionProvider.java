/*
 * Lists the system dashboards by asking the plugin module accessor for every SystemDashboard
 * module and returning each module's object. The user lookup and the group lookup both return that
 * same list.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The system dashboards that the enabled plugins define; each of them is offered to every user and
 * group.
 */
@Component
public class DashboardDefinitionProvider {

    private final ModuleAccessor moduleAccessor;

    public DashboardDefinitionProvider(ModuleAccessor moduleAccessor) {
        this.moduleAccessor = moduleAccessor;
    }

    public List<SystemDashboard> getSystemDashboardsForUser(User user) {
        return systemDashboards();
    }

    public List<SystemDashboard> getSystemDashboardsForGroup(UserGroup group) {
        return systemDashboards();
    }

    /**
     * Built anew on each call, in the order the accessor gives the modules.
     */
    private List<SystemDashboard> systemDashboards() {
        return moduleAccessor.getModules(SystemDashboard.class).stream()
                .map(Module::getObject)
                .collect(Collectors.toList());
    }
}

/*
 * Maps dashboard shares to transfer DTOs by their runtime class. An everyone share becomes type
 * ALL with no resource, a user share becomes USER with the user name, and a group share becomes
 * GROUP with the group name. Any other subclass throws PluginsException, which ends the conversion
 * of the whole set.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class ConfigurationDtoDashboardShareConverter {

    public List<ConfigurationDtoDashboardShare> convertToDto(Set<DashboardShare> shares) {
        // The output order follows the set's iteration order.
        return shares.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
    }

    public ConfigurationDtoDashboardShare convertToDto(DashboardShare share) {
        ConfigurationDtoDashboardShare dto = new ConfigurationDtoDashboardShare();
        // The everyone check comes first and returns at once, so no resource is set for it.
        if (share instanceof EveryoneShare) {
            dto.setType("ALL");
            return dto;
        }
        if (share instanceof UserShare) {
            dto.setType("USER");
            dto.setResource(((UserShare) share).getUser().getUserName());
            return dto;
        }
        if (share instanceof GroupShare) {
            dto.setType("GROUP");
            dto.setResource(((GroupShare) share).getGroup().getName());
            return dto;
        }
        throw new PluginsException("Unknown DashboardShare object type " + share.getClass());
    }
}

/*
 * Exports all user dashboards as transfer DTOs within a single transaction. All default-dashboard
 * records are loaded once and matched to each dashboard by id. Gadgets go through the injected
 * gadget converter, and shares go through a share converter created per dashboard. The finished
 * list is sorted case-insensitively by display value, which combines the dashboard name with its
 * owner.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.dashboard.internal.AbstractGadget;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationExportDashboards {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationExportDashboards.class);
    
    @Autowired
    private DashboardDao dashboardDao;
    @Autowired
    private DefaultDashboardDao defaultDashboardDao;
    @Autowired
    private ConfigurationDtoDashboardGadgetConverter configurationDtoDashboardGadgetConverter;

    @Transactional
    public List<ConfigurationDtoDashboard> exportConfig() {
        List<ConfigurationDtoDashboard> dashboards = new LinkedList<>();
        List<UserDashboard> dashboardsInBase = dashboardDao.getAll();
        // Loaded once, then filtered for each dashboard, so every dashboard scans the full list.
        List<DefaultDashboard> defaultDashboardsInBase = defaultDashboardDao.getAll();
        
        for (UserDashboard dashboard : dashboardsInBase) {
            List<ConfigurationDtoDefaultDashboard> defaults = getDashboardDefaults(defaultDashboardsInBase, dashboard);
            List<ConfigurationDtoDashboardGadget> gadgets = getDashboardGadgets(dashboard);
            List<ConfigurationDtoDashboardShare> shares = getDashboardShares(dashboard);
            // The display value concatenates the owner object itself, so its text comes from the
            // owner's toString. The DTO's owner field uses getUserName instead.
            String displayValue = dashboard.getName() + " ( " + dashboard.getOwner() + " )";
            dashboards.add(new ConfigurationDtoDashboard(displayValue,
                    dashboard.getName(),
                    dashboard.getOwner().getUserName(),
                    dashboard.getCreationDate(),
                    dashboard.getDescription(),
                    defaults,
                    gadgets,
                    shares,
                    dashboard.getAbbreviation(),
                    dashboard.getColor()
            ));
        }
        // The logged names follow load order, because sorting happens only after this line.
        log.trace("[CONFIG TRANSFER] Dashboards {} loaded", dashboards.stream().map(ConfigurationDtoDashboard::getName).collect(Collectors.joining(", ")));
        return dashboards.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    private List<ConfigurationDtoDashboardShare> getDashboardShares(UserDashboard dashboard) {
        return new ConfigurationDtoDashboardShareConverter().convertToDto(dashboard.getDashboardShares());
    }

    private List<ConfigurationDtoDefaultDashboard> getDashboardDefaults(List<DefaultDashboard> defaultDashboardsInBase, UserDashboard dashboard) {
        return defaultDashboardsInBase.stream()
                .filter(dd -> dd.getDashboard() != null)
                .filter(dd -> dd.getDashboard().getId().equals(dashboard.getId()))
                .map(dd -> new ConfigurationDtoDefaultDashboardConverter().convertToDto(dd))
                .collect(Collectors.toList());
    }


    private List<ConfigurationDtoDashboardGadget> getDashboardGadgets(UserDashboard dashboard) {
        return dashboard.getDashboardGadgets().stream()
                .filter(AbstractGadget::isAvailable)
                .map(g -> configurationDtoDashboardGadgetConverter.convertToDto(g))
                .collect(Collectors.toList());
    }

}

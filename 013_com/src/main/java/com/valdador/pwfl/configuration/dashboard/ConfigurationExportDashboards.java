/*
 * Exports every stored user dashboard as a configuration DTO. For each dashboard it gathers the
 * default-dashboard entries that point to it, its available gadgets converted to DTOs and its
 * shares. It then builds a display label and returns the list sorted case-insensitively by that
 * label. All the reads happen within one Spring-managed transaction.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.dashboard.internal.AbstractGadget;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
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
    /**
     * Gadget conversion goes through this injected bean, while the share and default converters
     * are created fresh on each call.
     */
    @Autowired
    private ConfigurationDtoDashboardGadgetConverter configurationDtoDashboardGadgetConverter;

    @Transactional
    public List<ConfigurationDtoDashboard> exportConfig() {
        List<ConfigurationDtoDashboard> dashboards = new LinkedList<>();
        List<UserDashboard> dashboardsInBase = dashboardDao.getAll();
        // The default dashboards are loaded once here and filtered in memory for each dashboard,
        // rather than queried again for every dashboard.
        List<DefaultDashboard> defaultDashboardsInBase = defaultDashboardDao.getAll();

        for (UserDashboard dashboard : dashboardsInBase) {
            List<ConfigurationDtoDefaultDashboard> defaults = getDashboardDefaults(defaultDashboardsInBase, dashboard);
            List<ConfigurationDtoDashboardGadget> gadgets = getDashboardGadgets(dashboard);
            List<ConfigurationDtoDashboardShare> shares = getDashboardShares(dashboard);
            // The label joins the name with the owner object's string form, while the DTO gets the
            // owner's user name. For example, the name "Sales" and an owner rendering as "jdoe"
            // give "Sales ( jdoe )".
            String displayValue = dashboard.getName() + " (" + " " + dashboard.getOwner() + " )";

            dashboards.add(new ConfigurationDtoDashboard(
                    displayValue,
                    dashboard.getName(),
                    dashboard.getOwner().getUserName(),
                    dashboard.getCreationDate(),
                    dashboard.getDescription(),
                    defaults,
                    gadgets,
                    shares,
                    dashboard.getAbbreviation(),
                    dashboard.getColor(),
                    dashboard.isHideCopyButton()
            ));
        }

        log.trace("[CONFIG TRANSFER] Dashboards {} loaded", dashboards.stream().map(ConfigurationDtoDashboard::getName).collect(
                Collectors.joining(", ")));
        // Java's sorted is stable on this ordered stream, so labels that compare equal ignoring
        // case keep their load order; for example, "alpha" sorts before "Beta".
        return dashboards.stream()
                .sorted(Comparator.comparing(dto -> dto.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    private List<ConfigurationDtoDashboardShare> getDashboardShares(UserDashboard dashboard) {
        return new ConfigurationDtoDashboardShareConverter().convertToDto(dashboard.getDashboardShares());
    }

    /**
     * Defaults with no dashboard are skipped. For the rest, the referenced dashboard's id is
     * dereferenced, so it must be non-null, and is compared to this dashboard's id by value.
     */
    private List<ConfigurationDtoDefaultDashboard> getDashboardDefaults(List<DefaultDashboard> defaultDashboardsInBase,
            UserDashboard dashboard) {
        return defaultDashboardsInBase.stream()
                .filter(dd -> dd.getDashboard() != null)
                .filter(dd -> dd.getDashboard().getId().equals(dashboard.getId()))
                .map(dd -> new ConfigurationDtoDefaultDashboardConverter().convertToDto(dd))
                .collect(Collectors.toList());
    }

    /**
     * Unavailable gadgets are dropped before conversion, and gadgets for which the converter
     * returns null are dropped after it.
     */
    private List<ConfigurationDtoDashboardGadget> getDashboardGadgets(UserDashboard dashboard) {
        return dashboard.getDashboardGadgets().stream()
                .filter(AbstractGadget::isAvailable)
                .map(g -> configurationDtoDashboardGadgetConverter.convertToDto(g))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

}

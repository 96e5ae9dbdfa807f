/*
 * Creates dashboards from their transfer DTOs. The owner, the share targets and the default
 * holders are all resolved by name through the user service. The existing dashboards are read once
 * before the loop. Each new dashboard is saved with its shares attached, and only then are its
 * default-dashboard records saved, because they are built around the dashboard. Each created
 * dashboard is logged and added to the import audit; skipped ones are not.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports exported dashboards with their shares and the users and groups that have them by
 * default. A dashboard whose owner does not exist is skipped; one that its owner already has under
 * the same name is kept as it is. The gadgets come with the plugins that define them and are not
 * imported.
 */
@Component
public class ConfigurationImportDashboards {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportDashboards.class);

    @Autowired
    private DashboardDao dashboardDao;
    @Autowired
    private DefaultDashboardDao defaultDashboardDao;
    @Autowired
    private UserService userService;

    /**
     * One transaction covers every dashboard in the call. Under Spring's default rules, a runtime
     * exception part way through rolls back the dashboards already saved.
     */
    @Transactional
    public void importConfiguration(List<ConfigurationDtoDashboard> dashboardsDto, ConfigurationTransferAudit importAudit) {
        // Read only once, so dashboards created in this run are not in the list. Two DTOs with the
        // same name and owner are therefore both created.
        List<UserDashboard> dashboardsInBase = dashboardDao.getAll();
        for (ConfigurationDtoDashboard dto : dashboardsDto) {
            User owner = userService.getUser(dto.getOwner());
            if (owner == null) {
                log.warn("[CONFIG TRANSFER] Dashboard {} skipped: its owner {} does not exist", dto.getName(), dto.getOwner());
                continue;
            }
            // A dashboard counts as present only when both its name and its owner match. The same
            // name under another owner is still imported.
            if (dashboardsInBase.stream().anyMatch(d -> d.getName().equals(dto.getName()) && d.getOwner().equals(owner))) {
                continue;
            }
            UserDashboard dashboard = new UserDashboard();
            dashboard.setName(dto.getName());
            dashboard.setOwner(owner);
            dashboard.setDescription(dto.getDescription());
            // A missing creation date falls back to the time of the import.
            dashboard.setCreationDate(dto.getCreated() != null ? dto.getCreated() : new Date());
            dashboard.setAbbreviation(dto.getAbbreviation());
            // Without a color in the DTO, the dashboard keeps the color it was constructed with.
            if (dto.getColor() != null) {
                dashboard.setColor(dto.getColor());
            }
            if (dto.getShares() != null) {
                // Only shares still selected in the tree are imported. Each share gets its back
                // reference to the dashboard before it is added, and a share whose user or group
                // does not exist is dropped without a warning.
                for (ConfigurationDtoDashboardShare shareDto : dto.getShares().getOnlySelectedElements()) {
                    DashboardShare share = toShare(shareDto);
                    if (share != null) {
                        share.setDashboard(dashboard);
                        dashboard.getDashboardShares().add(share);
                    }
                }
            }
            dashboardDao.save(dashboard);
            if (dto.getDefaults() != null) {
                // Defaults are set only for dashboards created here. A dashboard skipped because
                // it is already present gets none.
                for (ConfigurationDtoDefaultDashboard defaultDto : dto.getDefaults().getOnlySelectedElements()) {
                    importDefault(defaultDto, dashboard);
                }
            }
            log.trace("[CONFIG TRANSFER] Dashboard {} created", dto.getName());
            importAudit.addElement(ConfigurationTransferAudit.ElementType.DASHBOARDS, dto.getName());
        }
    }

    /**
     * ALL, USER (by user name) or GROUP (by group name); a user or group that does not exist gives
     * no share.
     */
    private DashboardShare toShare(ConfigurationDtoDashboardShare dto) {
        // A null type throws NullPointerException from the string switch, and an unknown type
        // throws IllegalArgumentException. Either one escapes the whole import instead of skipping
        // just this share.
        switch (dto.getType()) {
            case "ALL":
                return new EveryoneShare();
            case "USER":
                // For USER the resource holds a user name; for GROUP it holds a group name.
                User user = userService.getUser(dto.getResource());
                if (user == null) {
                    return null;
                }
                UserShare userShare = new UserShare();
                userShare.setUser(user);
                return userShare;
            case "GROUP":
                UserGroup group = userService.getGroup(dto.getResource());
                if (group == null) {
                    return null;
                }
                GroupShare groupShare = new GroupShare();
                groupShare.setGroup(group);
                return groupShare;
            default:
                throw new IllegalArgumentException("Unknown dashboard share type " + dto.getType());
        }
    }

    private void importDefault(ConfigurationDtoDefaultDashboard dto, UserDashboard dashboard) {
        // Any type other than USER, not only GROUP, is looked up as a group name.
        if ("USER".equals(dto.getType())) {
            User user = userService.getUser(dto.getName());
            // An unknown user or group gives no default record and no warning.
            if (user != null) {
                defaultDashboardDao.save(new DefaultDashboard(user, dashboard));
            }
        } else {
            UserGroup group = userService.getGroup(dto.getName());
            if (group != null) {
                defaultDashboardDao.save(new DefaultDashboard(group, dashboard));
            }
        }
    }
}

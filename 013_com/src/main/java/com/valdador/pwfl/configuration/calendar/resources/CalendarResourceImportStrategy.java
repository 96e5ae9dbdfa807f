/*
 * Imports the selected calendar resources from a configuration container. Each selected resource
 * whose exact name is not already stored is created through the helper, then its shares are
 * created, then it is recorded in the audit and logged. Resources that already exist are skipped
 * entirely, so their shares are not touched. When Spring sorts the strategies, @Order(2) places
 * this one after the resource group strategy.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(2)
@Component
@RequiredArgsConstructor
@Slf4j
public class CalendarResourceImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    /**
     * Used only to list the stored resources for name matching.
     */
    private final CalendarResourceService calendarResourceService;
    /**
     * Creates the resource and each of its shares.
     */
    private final CalendarResourceShareHelper calendarResourceShareHelper;

    /**
     * Returns false when the container has no resource section, which lets importCalendars read
     * that section without a null check.
     */
    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        return calendars.getCalendarResources() != null
                && calendars.getCalendarResources().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase,
            List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit) {
        List<ConfigurationDtoCalendarResource> selectedResources = calendars.getCalendarResources()
                .getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedResources)) {
            return;
        }

        // Pobranie wszystkich istniejących zasobów
        List<CalendarResourceEntity> resourcesInBase = calendarResourceService.getAll();

        // The stored list is read once before the loop, so resources created here are not seen
        // when later DTOs are matched by name.
        for (ConfigurationDtoCalendarResource dto : selectedResources) {
            Optional<CalendarResourceEntity> resourceInBase = resourcesInBase.stream()
                    .filter(rg -> rg.getName().equals(dto.getName()))
                    .findAny();
            // An existing resource gets no audit entry, no log and no shares.
            if (resourceInBase.isPresent()) {
                dto.getMetadata().setCanBeOverride(false);
                if (dto.getMetadata().isCanBeOverride()) {
                    // overwrite resource
                }
            } else {
                // The audit entry and success log follow share creation, so they are written only
                // when the resource was created and no exception escaped the share loop.
                try {
                    long id = calendarResourceShareHelper.createResource(dto);
                    createResourceShares(id, dto, allUsersInBase, allGroupsInBase);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCES, dto.getName());
                    logSuccessfulImport("Calendar resource", dto.getName(), null);
                } catch (Exception e) {
                    logFailedImport("calendar resource", dto.getName(), e);
                }
            }
        }
    }

    /**
     * Shares pass the resource id in the first argument and null for the group, the reverse of the
     * resource group strategy. Each share fails on its own: an error is logged and the rest are
     * still attempted.
     */
    private void createResourceShares(Long resourceId, ConfigurationDtoCalendarResource dto,
            List<User> allUsersInBase,
            List<UserGroup> allGroupsInBase) {
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                try {
                    calendarResourceShareHelper.createResourceShareIfValid(resourceId, null, shareDto, allUsersInBase,
                            allGroupsInBase);
                } catch (Exception e) {
                    // A non-blank group name makes the log report the group, otherwise it reports
                    // the user.
                    boolean isGroup = StringUtils.isNotBlank(shareDto.getGroup());
                    log.error("Failed to create resource share for {} '{}': {}",
                            isGroup ? "group" : "user",
                            isGroup ? shareDto.getGroup() : shareDto.getUser(),
                            e.getMessage(), e);
                }
            }
        }
    }

    /**
     * This is a no-op kept only to satisfy the abstract base; resource shares go through
     * createResourceShares.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
            List<User> allUsersInBase,
            List<UserGroup> allGroupsInBase,
            User owner) {
        // not used for resources
    }
}

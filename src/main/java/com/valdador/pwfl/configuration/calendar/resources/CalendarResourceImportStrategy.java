/*
 * Imports the selected calendar resources. A resource whose name already exists is skipped. Each
 * new one is built from its DTO, linked to a resource group found by name, saved, given its
 * shares, and then recorded in the audit. The public createResourceShareIfValid is also called by
 * CalendarResourceGroupImportStrategy to share whole groups. For that reason it takes both a
 * resource id and a group id, and each caller passes null for one of them.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
@RequiredArgsConstructor
public class CalendarResourceImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private static final Logger log = LoggerFactory.getLogger(CalendarResourceImportStrategy.class);
    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceGroupService calendarResourceGroupService;
    private final CalendarResourceShareService calendarResourceShareService;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // Runs only when the container has a resource section marked selected; a null section
        // short-circuits before its metadata is read.
        return calendars.getCalendarResources() != null && calendars.getCalendarResources().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit) {
        List<ConfigurationDtoCalendarResource> selectedResources = calendars.getCalendarResources().getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedResources)) {
            return;
        }

        // Existing resources are loaded once; a resource saved in this loop is not added to the
        // list, so a second DTO with the same new name passes the name check too.
        List<CalendarResourceEntity> resourcesInBase = calendarResourceService.getAll();

        for (ConfigurationDtoCalendarResource dto : selectedResources) {
            Optional<CalendarResourceEntity> resourceInBase = resourcesInBase.stream()
                    .filter(rg -> rg.getName().equals(dto.getName()))
                    .findAny();

            // A case-sensitive name match skips the DTO entirely: the stored resource is left
            // unchanged, and no shares or audit entry are added for it.
            if (resourceInBase.isPresent()) {
                dto.getMetadata().setCanBeOverride(false);
                if (dto.getMetadata().isCanBeOverride()) {
                }
                continue;
            }

            try {
                CalendarResourceEntity entity = createResourceEntity(dto);
                Long id = calendarResourceService.save(entity);
                createResourceShares(id, dto, allUsersInBase, allGroupsInBase);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCES, dto.getName());
                logSuccessfulImport("Calendar resource", dto.getName(), null);
            } catch (Exception e) {
                // A failing resource is logged and the loop moves on; resources saved before it
                // stay saved.
                logFailedImport("calendar resource", dto.getName(), e);
            }
        }
    }

    /**
     * Builds an unsaved, active resource. A blank or missing overlap option defaults to ALWAYS,
     * while a non-blank value that names no enum constant makes valueOf throw and fails this
     * resource's import. A group name that matches no stored group leaves the resource without a
     * group instead of failing.
     */
    private CalendarResourceEntity createResourceEntity(ConfigurationDtoCalendarResource dto) {
        CalendarResourceEntity entity = new CalendarResourceEntity();
        entity.setName(dto.getName());
        entity.setDescription(dto.getDescription());
        entity.setAllowOverlappingEvents(
                StringUtils.isNotBlank(dto.getAllowOverlappingEvents()) ? CalendarResourceOverlappingEventsOptions.valueOf(dto.getAllowOverlappingEvents()) : CalendarResourceOverlappingEventsOptions.ALWAYS
        );
        entity.setInactive(false);

        if (StringUtils.isNotBlank(dto.getResourceGroup())) {
            setResourceGroup(entity, dto.getResourceGroup());
        }

        return entity;
    }

    private void setResourceGroup(CalendarResourceEntity entity, String groupName) {
        // Rebuilds the name-to-id map on every call, so groups saved earlier in the same run, such
        // as by the group strategy, are found. The merge function keeps the first id when names
        // repeat: two groups with the same name and ids 4 then 9 map to 4.
        Map<String, Long> nameToId = calendarResourceGroupService.getCalendarResourceGroups()
                .stream()
                .collect(Collectors.toMap(CalendarResourceGroup::getName, CalendarResourceGroup::getId, (a, b) -> a));

        Long groupId = nameToId.get(groupName);
        if (groupId != null) {
            entity.setResourceGroup(calendarResourceGroupService.get(groupId));
        }
    }

    /**
     * Each share is attached to the resource id, with a null group id.
     */
    private void createResourceShares(Long resourceId, ConfigurationDtoCalendarResource dto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createResourceShareIfValid(resourceId, null, shareDto, allUsersInBase, allGroupsInBase);
            }
        }
    }

    /**
     * Creates at most one share per DTO. A known user wins, and the group is used only when the
     * user name is blank or unknown. An unknown user with a known group gives a group share. A
     * known user with a known group gives only the user share. If neither is known, nothing is
     * created.
     */
    public void createResourceShareIfValid(Long resourceId, Long groupId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        String username = shareDto.getUser();
        String group = shareDto.getGroup();

        if (isValidUser(username, allUsersInBase)) {
            createShareSafe(buildShare(username, null, resourceId, groupId), "user", username);
        } else if (isValidGroup(group, allGroupsInBase)) {
            createShareSafe(buildShare(null, group, resourceId, groupId), "group", group);
        }
    }

    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) { }

    private boolean isValidUser(String username, List<User> allUsersInBase) {
        // Blank names are rejected before the lookup, so findUser is not called with an empty or
        // whitespace-only name here.
        return StringUtils.isNotBlank(username) && findUser(allUsersInBase, username).isPresent();
    }

    private boolean isValidGroup(String group, List<UserGroup> allGroupsInBase) {
        return StringUtils.isNotBlank(group) && findGroup(allGroupsInBase, group).isPresent();
    }

    /**
     * The share is built with a null id. The callers in this class and in the group strategy pass
     * exactly one of username or group, and exactly one of resourceId or groupId.
     */
    private CalendarResourceShare buildShare(String username, String group, Long resourceId, Long groupId) {
        return CalendarResourceShare.builder()
                .id(null)
                .username(username)
                .group(group)
                .resourceId(resourceId)
                .resourceGroupId(groupId)
                .build();
    }

    /**
     * Catches and logs any failure from the share service, so one bad share stops neither the
     * caller's loop nor the surrounding resource import; type and identifier only feed the log
     * message.
     */
    private void createShareSafe(CalendarResourceShare share, String type, String identifier) {
        try {
            calendarResourceShareService.createCalendarResourceShare(share);
        } catch (Exception e) {
            log.error("Failed to create resource share for {} '{}': {}", type, identifier, e.getMessage(), e);
        }
    }


}

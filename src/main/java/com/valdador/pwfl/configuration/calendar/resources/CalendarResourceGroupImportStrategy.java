/*
 * Imports the selected calendar resource groups in three passes over the same DTO list. The first
 * pass finds or creates each group by name and records its id, the second links each group to its
 * parent, and the third creates the group's shares. The later two passes rely on the name-to-id
 * map from the first, so a group that failed to save is skipped in both. Share creation is
 * delegated to CalendarResourceImportStrategy. @Order(1) ranks this strategy ahead of that one's
 * @Order(2) when Spring sorts them, so groups can exist before resources look them up by name.
 */
package com.valdador.pwfl.configuration.calendar.resources;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
@RequiredArgsConstructor
public class CalendarResourceGroupImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private static final Logger log = LoggerFactory.getLogger(CalendarResourceGroupImportStrategy.class);
    private final CalendarResourceGroupService calendarResourceGroupService;
    private final CalendarResourceImportStrategy calendarResourceImportStrategy;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // Runs only when the container has a resource group section marked selected; a null
        // section short-circuits before its metadata is read.
        return calendars.getCalendarResourceGroups() != null && calendars.getCalendarResourceGroups()
                .getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit) {
        List<ConfigurationDtoCalendarResourceGroup> selectedGroups = calendars.getCalendarResourceGroups().getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedGroups)) {
            return;
        }

        // The order matters: parents and shares can only be attached to groups whose ids are in
        // the map returned by this first pass.
        Map<String, Long> groupNameToId = createResourceGroups(selectedGroups, importAudit);
        setParentRelationships(selectedGroups, groupNameToId);
        createGroupShares(selectedGroups, groupNameToId, allUsersInBase, allGroupsInBase);
    }

    /**
     * Matches each DTO against the stored groups by exact, case-sensitive name. An existing group
     * is reused: its id goes into the map, and nothing is saved or audited. A new group is saved
     * with its name and description only. Its parent is set in a later pass because the parent may
     * not exist yet. For DTOs A (parent B) followed by B, A is saved before B exists. If the save
     * throws, the name stays out of the map.
     */
    private Map<String, Long> createResourceGroups(List<ConfigurationDtoCalendarResourceGroup> groups, ConfigurationTransferAudit importAudit) {
        Map<String, Long> groupNameToId = new HashMap<>();
        // Loaded once before the loop, so groups saved in this loop are not in this list; two DTOs
        // with the same new name are both saved, and the later id replaces the earlier one in the
        // map.
        List<CalendarResourceGroupEntity> resourceGroupsInBase = calendarResourceGroupService.getAll();

        for (ConfigurationDtoCalendarResourceGroup dto : groups) {
            Optional<CalendarResourceGroupEntity> resourceGroupInBase = resourceGroupsInBase.stream()
                    .filter(rg -> rg.getName().equals(dto.getName()))
                    .findAny();

            if (resourceGroupInBase.isPresent()) {
                dto.getMetadata().setCanBeOverride(false);
                if (dto.getMetadata().isCanBeOverride()) {
                }

                groupNameToId.put(dto.getName(), resourceGroupInBase.get().getId());
            } else {
                try {
                    CalendarResourceGroupEntity entity = new CalendarResourceGroupEntity();
                    entity.setName(dto.getName());
                    entity.setDescription(dto.getDescription());
                    Long id = calendarResourceGroupService.save(entity);
                    groupNameToId.put(dto.getName(), id);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCE_GROUPS, dto.getName());
                    logSuccessfulImport("Calendar resource group", dto.getName(), null);
                } catch (Exception e) {
                    logFailedImport("calendar resource group", dto.getName(), e);
                }
            }
        }

        return groupNameToId;
    }

    /**
     * A parent is linked only when both the child name and the parent name are in the map, meaning
     * both were matched or created in this batch; a parent named in a DTO but not among the
     * selected groups is ignored. Child and parent are reloaded by id and the child is updated; a
     * failure for one child is logged and the rest continue.
     */
    private void setParentRelationships(List<ConfigurationDtoCalendarResourceGroup> groups, Map<String, Long> groupNameToId) {
        for (ConfigurationDtoCalendarResourceGroup dto : groups) {
            String parentName = dto.getParentResourceGroup();
            if (StringUtils.isBlank(parentName)) {
                continue;
            }

            Long parentId = groupNameToId.get(parentName);
            Long groupId = groupNameToId.get(dto.getName());

            if (parentId != null && groupId != null) {
                try {
                    CalendarResourceGroupEntity child = calendarResourceGroupService.get(groupId);
                    CalendarResourceGroupEntity parent = calendarResourceGroupService.get(parentId);
                    child.setParentResourceGroup(parent);
                    calendarResourceGroupService.update(child);
                } catch (Exception ex) {
                    log.error("Failed to set parent for resource group '{}': {}", dto.getName(), ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Group shares go through the resource strategy with a null resource id and the group id, so
     * each share points at the group and not at a single resource; groups absent from the map get
     * no shares.
     */
    private void createGroupShares(List<ConfigurationDtoCalendarResourceGroup> groups, Map<String, Long> groupNameToId, List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        for (ConfigurationDtoCalendarResourceGroup groupDto : groups) {
            Long groupId = groupNameToId.get(groupDto.getName());
            if (groupId != null && CollectionUtils.isNotEmpty(groupDto.getShares().getList())) {
                for (ConfigurationDtoCalendarShare shareDto : groupDto.getShares().getList()) {
                    calendarResourceImportStrategy.createResourceShareIfValid(null, groupId, shareDto, allUsersInBase, allGroupsInBase);
                }
            }
        }
    }

    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        // Not used for groups
    }
}

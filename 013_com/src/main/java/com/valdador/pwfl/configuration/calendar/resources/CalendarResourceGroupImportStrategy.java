/*
 * Imports the selected calendar resource groups from a configuration container in three passes: it
 * creates the missing groups, then links each group to its parent, then creates each group's
 * shares. A name-to-id map built in the first pass is the only state the passes share. Later
 * passes act only on names found in that map, so a group whose creation failed gets no parent link
 * and no shares. Groups that already exist are matched by exact name and reused rather than
 * changed.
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
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(1)
@Component
@RequiredArgsConstructor
@Slf4j
public class CalendarResourceGroupImportStrategy extends AbstractCalendarImportStrategy
        implements CalendarImportStrategy {

    /**
     * Used to list all persisted groups for name matching, and to load and update groups when
     * parents are linked.
     */
    private final CalendarResourceGroupService calendarResourceGroupService;
    /**
     * Creates new groups and the shares of each group; the same helper is used by the resource
     * import strategy.
     */
    private final CalendarResourceShareHelper calendarResourceShareHelper;

    /**
     * Returns false when the container has no resource group section at all, so importCalendars
     * can read that section without a null check.
     */
    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        return calendars.getCalendarResourceGroups() != null
                && calendars.getCalendarResourceGroups().getMetadata().isSelected();
    }

    /**
     * The three passes must run in this order because a child may come before its parent in the
     * list, so parents can only be resolved once every group has an id.
     */
    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase,
            List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit) {

        List<ConfigurationDtoCalendarResourceGroup> selectedGroups = calendars.getCalendarResourceGroups()
                .getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedGroups)) {
            return;
        }

        // Maps each selected group name to the id of the existing or newly created group; a name
        // is missing when its creation failed.
        Map<String, Long> groupNameToId = createResourceGroups(selectedGroups, importAudit);

        setParentRelationships(selectedGroups, groupNameToId);

        // Tworzenie uprawnień (shares)
        createGroupShares(selectedGroups, groupNameToId, allUsersInBase, allGroupsInBase);
    }

    /**
     * Existing groups are loaded once and scanned linearly for each DTO, comparing names exactly
     * and case-sensitively. Groups created inside this loop are not added to that snapshot, so a
     * later DTO with the same name creates another group and its id replaces the earlier one in
     * the map. Any creation failure is logged and swallowed, so this method never throws for a
     * single bad group.
     */
    private Map<String, Long> createResourceGroups(List<ConfigurationDtoCalendarResourceGroup> groups,
            ConfigurationTransferAudit importAudit) {

        Map<String, Long> groupNameToId = new HashMap<>();
        List<CalendarResourceGroupEntity> resourceGroupsInBase = calendarResourceGroupService.getAll();

        for (ConfigurationDtoCalendarResourceGroup dto : groups) {
            Optional<CalendarResourceGroupEntity> resourceGroupInBase = resourceGroupsInBase.stream()
                    .filter(rg -> rg.getName().equals(dto.getName()))
                    .findAny();

            // An existing group only contributes its id; it gets no audit entry and no success
            // log, but the later passes still link its parent and create its shares.
            if (resourceGroupInBase.isPresent()) {
                dto.getMetadata().setCanBeOverride(false);
                if (dto.getMetadata().isCanBeOverride()) {
                    // overwrite resource group
                }
                groupNameToId.put(dto.getName(), resourceGroupInBase.get().getId());
            } else {
                // The audit entry and success log are written only after the helper returns an id,
                // so a failed creation leaves no trace in the audit.
                try {
                    long id = calendarResourceShareHelper.createResourceGroup(dto);
                    groupNameToId.put(dto.getName(), id);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_RESOURCE_GROUPS,
                            dto.getName());
                    logSuccessfulImport("Calendar resource group", dto.getName(), null);
                } catch (Exception e) {
                    logFailedImport("calendar resource group", dto.getName(), e);
                }
            }
        }

        return groupNameToId;
    }

    /**
     * The parent is looked up only in the map of selected groups. For example, if group A names B
     * as its parent but B was not selected, B is not in the map and A is left without a parent.
     * Both entities are loaded fresh by id before the child is updated. A failure on one link is
     * logged and the loop moves on.
     */
    private void setParentRelationships(List<ConfigurationDtoCalendarResourceGroup> groups,
            Map<String, Long> groupNameToId) {
        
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
     * getShares() is dereferenced without a check, so each DTO must carry a non-null shares
     * holder. The group id goes in the second argument and the first argument, the resource slot,
     * is null.
     */
    private void createGroupShares(List<ConfigurationDtoCalendarResourceGroup> groups,
            Map<String, Long> groupNameToId, List<User> allUsersInBase,
            List<UserGroup> allGroupsInBase) {
        
        for (ConfigurationDtoCalendarResourceGroup groupDto : groups) {
            Long groupId = groupNameToId.get(groupDto.getName());
            if (groupId == null || CollectionUtils.isEmpty(groupDto.getShares().getList())) {
                continue;
            }

            for (ConfigurationDtoCalendarShare shareDto : groupDto.getShares().getList()) {
                try {
                    calendarResourceShareHelper.createResourceShareIfValid(null, groupId, shareDto, 
                        allUsersInBase, allGroupsInBase);
                } catch (Exception e) {
                    // Only the log label depends on this check: a non-blank group name means the
                    // share targets a group, otherwise it is reported under the user name.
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
     * This is a no-op only to satisfy the abstract base; group shares are created through the
     * helper in createGroupShares.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
            List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        // Not used for resource groups
    }

}

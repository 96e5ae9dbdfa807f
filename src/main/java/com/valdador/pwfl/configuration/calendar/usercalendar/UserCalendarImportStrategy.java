/*
 * Imports the selected user calendars from a configuration DTO. For each calendar it resolves the
 * owner, saves a new entity with its resource groups, creates its shares and records it in the
 * import audit. Owners, share users and groups are resolved through the user and group lists the
 * caller passes in, while resource groups are matched by name against those the resource group
 * service holds. A calendar that fails is logged and skipped without stopping the others, and a
 * share that fails is logged and skipped without undoing its calendar.
 */
package com.valdador.pwfl.configuration.calendar.usercalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;
import com.valdador.pwfl.calendar.user.UserCalendarSharePermissionLevel;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.user.api.UserCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class UserCalendarImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private final UserCalendarService userCalendarService;
    private final UserCalendarShareService userCalendarShareService;
    private final CalendarResourceGroupService calendarResourceGroupService;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // A missing section returns false before getMetadata() is reached, so importCalendars may
        // assume getUserCalendars() is non-null.
        return calendars.getUserCalendars() != null && calendars.getUserCalendars().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars,
                                List<User> allUsersInBase,
                                List<UserGroup> allGroupsInBase,
                                ConfigurationTransferAudit importAudit) {
        // Only elements marked as selected are imported, and when none are selected nothing is
        // saved or audited.
        List<ConfigurationDtoUserCalendar> selectedUserCalendars = calendars.getUserCalendars().getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedUserCalendars)) {
            return;
        }

        for (ConfigurationDtoUserCalendar dto : selectedUserCalendars) {
            // The try covers one calendar, so any exception is logged through logFailedImport and
            // the loop goes on to the next DTO, with no earlier calendar rolled back.
            try {
                Optional<User> owner = findUser(allUsersInBase, dto.getOwner());
                if (owner.isEmpty()) {
                    throw new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users");
                }
                UserCalendarEntity entity = createUserCalendarEntity(dto, owner.get());

                // Shares need the generated id, so they can be created only after save returns it.
                Long id = userCalendarService.save(entity);
                createUserCalendarShares(id, dto, allUsersInBase, allGroupsInBase);
                // The calendar is audited even if some of its shares were skipped, because share
                // failures are caught inside createUserCalendarShareIfValid.
                importAudit.addElement(ConfigurationTransferAudit.ElementType.USER_CALENDARS, dto.getName());
                logSuccessfulImport("User calendar", dto.getName(), null);
            } catch (Exception e) {
                logFailedImport("user calendar", dto.getName(), e);
            }
        }
    }

    private UserCalendarEntity createUserCalendarEntity(ConfigurationDtoUserCalendar dto, User owner) {
        UserCalendarEntity entity = new UserCalendarEntity();
        entity.setName(dto.getName());
        entity.setOwner(owner);
        entity.setColor(dto.getColor());
        // With no group names, the entity's resource groups are left at whatever
        // UserCalendarEntity sets by default.
        if (CollectionUtils.isNotEmpty(dto.getResourceGroups())) {
            entity.setResourceGroups(getAssignedResourceGroups(dto.getResourceGroups()));
        }
        return entity;
    }

    private List<CalendarResourceGroupEntity> getAssignedResourceGroups(List<String> groupNames) {
        // Builds a name-to-id lookup from every existing group, and with duplicate names the merge
        // keeps the first id met. For example, groups (Rooms,1), (Rooms,5) and (Cars,2) give
        // Rooms->1 and Cars->2.
        Map<String, Long> nameToId = calendarResourceGroupService.getCalendarResourceGroups().stream()
                .collect(Collectors.toMap(
                        CalendarResourceGroup::getName,
                        CalendarResourceGroup::getId,
                        (a, b) -> a
                ));

        List<CalendarResourceGroupEntity> assigned = new ArrayList<>();
        // Names with no matching group are dropped silently, so the names [Rooms, Boats] against
        // the map above yield only the entity for id 1, loaded through get.
        for (String groupName : groupNames) {
            Long groupId = nameToId.get(groupName);
            if (groupId != null) {
                assigned.add(calendarResourceGroupService.get(groupId));
            }
        }
        return assigned;
    }

    private void createUserCalendarShares(Long calendarId, ConfigurationDtoUserCalendar dto,
                                          List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createUserCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase);
            }
        }
    }

    private void createUserCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                                List<User> allUsersInBase, List<UserGroup> allGroupsInBase) {
        try {
            UserCalendarEntity userCalendar = userCalendarService.get(calendarId);
            UserCalendarShareEntity.UserCalendarShareEntityBuilder entityBuilder = UserCalendarShareEntity.builder()
                    .calendar(userCalendar);

            Optional<User> user = findUser(allUsersInBase, shareDto.getUser());
            // A user or group that cannot be resolved is left unset instead of rejecting the
            // share. A share with neither a user nor a group is not saved.
            user.ifPresent(entityBuilder::user);

            Optional<UserGroup> userGroup = findGroup(allGroupsInBase, shareDto.getGroup());
            userGroup.ifPresent(entityBuilder::group);
            // This early return is silent, so nothing is logged for a share whose user and group
            // both fail to resolve.
            if (user.isEmpty() && userGroup.isEmpty()) {
                return;
            }

            // A blank level leaves permissionLevel unset on the builder. A non-blank value must
            // match a UserCalendarSharePermissionLevel constant name exactly, or valueOf throws
            // and the catch below skips the share.
            if (StringUtils.isNotBlank(shareDto.getPermissionLevel())) {
                entityBuilder.permissionLevel(UserCalendarSharePermissionLevel.valueOf(shareDto.getPermissionLevel()));
            }

            userCalendarShareService.save(entityBuilder.build());

        } catch (Exception e) {
            // Errors are logged per share and not rethrown, so one bad share never aborts the
            // calendar import.
            log.error("Failed to create user calendar share: {}", e.getMessage(), e);
        }
    }

    /**
     * Fills the abstract hook by delegating to the user-calendar version, and the owner argument
     * is not used here.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto,
                                              List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        createUserCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase);
    }
}

/*
 * Imports the selected process calendars from a configuration container into the database.
 * importCalendars skips a calendar whose owner is not a known user. Otherwise it builds an entity
 * from the DTO with its criteria, saves it, then saves a share for each share entry that resolves
 * to a known user or group, and records the calendar in the audit. A failure for one calendar is
 * logged and the loop moves on to the next. Failures while building criteria or saving a single
 * share are logged inside their own helpers and do not stop that calendar's import.
 */
package com.valdador.pwfl.configuration.calendar.processcalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaOperator;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteriaType;
import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarShareEntity;
import com.valdador.pwfl.calendar.process.ProcessCreateType;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendarCriteria;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProcessCalendarImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private static final Logger log = LoggerFactory.getLogger(ProcessCalendarImportStrategy.class);
    private final ProcessCalendarService processCalendarService;
    private final ProcessCalendarShareService processCalendarShareService;

    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        // Runs only when the container has a process calendar section whose metadata is marked
        // selected; a null section short-circuits before getMetadata is called.
        return calendars.getProcessCalendars() != null && calendars.getProcessCalendars().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit) {
        // Only elements flagged as selected are imported; a null or empty list ends the import
        // without touching any service.
        List<ConfigurationDtoProcessCalendar> selectedProcessCalendars = calendars.getProcessCalendars().getOnlySelectedElements();
        if (CollectionUtils.isEmpty(selectedProcessCalendars)) {
            return;
        }

        for (ConfigurationDtoProcessCalendar dto : selectedProcessCalendars) {
            // A calendar whose owner fails the inherited existence check is skipped without being
            // saved or audited.
            if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) {
                continue;
            }

            try {
                // The owner is looked up again so the entity gets the actual User object; an empty
                // result throws, and the catch below logs it as a failed import.
                Optional<User> owner = findUser(allUsersInBase, dto.getOwner());
                if (owner.isEmpty()) {
                    throw new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users");
                }

                ProcessCalendarEntity entity = createProcessCalendarEntity(dto, owner.get());
                // The save must come first because the shares reference the calendar through the
                // id it returns.
                Long id = processCalendarService.save(entity);
                createProcessCalendarShares(id, dto, allUsersInBase, allGroupsInBase, owner.get());
                // The audit entry and success log are reached only when save and share creation
                // return without throwing; share errors are swallowed inside their helper, so a
                // calendar whose shares failed still counts as imported.
                importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESS_CALENDARS, dto.getName());
                logSuccessfulImport("Process calendar", dto.getName(), null);
            } catch (Exception e) {
                // Any exception for one calendar is logged and the loop continues with the next
                // DTO, so earlier calendars stay saved.
                logFailedImport("process calendar", dto.getName(), e);
            }
        }
    }

    /**
     * Copies the DTO fields onto a new, unsaved entity owned by the given user. The process create
     * type and the criteria are set only when present, so a blank type or an empty criteria list
     * leaves the entity's defaults in place.
     */
    private ProcessCalendarEntity createProcessCalendarEntity(ConfigurationDtoProcessCalendar dto, User owner) {
        ProcessCalendarEntity entity = new ProcessCalendarEntity();
        entity.setName(dto.getName());
        entity.setOwner(owner);
        entity.setProcessDefId(dto.getProcessDefId());
        entity.setVariableIdStartDateTime(dto.getVariableIdStartDateTime());
        entity.setVariableIdEndDateTime(dto.getVariableIdEndDateTime());
        entity.setDurationMinutes(dto.getDurationMinutes());
        entity.setAllDay(dto.isAllDay());
        entity.setNameTemplate(dto.getNameTemplate());
        entity.setNameTemplateMonth(dto.getNameTemplateMonth());
        entity.setNameTemplateWeek(dto.getNameTemplateWeek());
        entity.setNameTemplateDay(dto.getNameTemplateDay());
        entity.setDescriptionTemplate(dto.getDescriptionTemplate());
        entity.setAllowWorkdays(dto.isAllowWorkdays());
        entity.setAllowSaturdays(dto.isAllowSaturdays());
        entity.setAllowHolidays(dto.isAllowHolidays());

        if (StringUtils.isNotBlank(dto.getProcessCreateType())) {
            // Enum valueOf throws IllegalArgumentException for a name that does not match a
            // constant exactly, case included; that aborts this calendar's import through the
            // caller's catch.
            entity.setProcessCreateType(ProcessCreateType.valueOf(dto.getProcessCreateType()));
        }

        entity.setColor(dto.getColor());
        // dto.getCriteria() itself must be non-null here; only its list may be null or empty.
        if (CollectionUtils.isNotEmpty(dto.getCriteria().getList())) {
            entity.setCriteria(createProcessCalendarCriteria(dto, entity));
        }

        return entity;
    }

    /**
     * Each criteria DTO becomes an entity that points back to the calendar being built. The try
     * wraps the whole loop, so one bad type or operator name discards every criterion, and the
     * calendar is then saved with an empty set rather than failing.
     */
    private Set<ProcessCalendarCriteriaEntity> createProcessCalendarCriteria(ConfigurationDtoProcessCalendar dto, ProcessCalendarEntity entity) {
        try {
            Set<ProcessCalendarCriteriaEntity> criteriaSet = new HashSet<>();
            for (ConfigurationDtoProcessCalendarCriteria criteria : dto.getCriteria().getList()) {
                ProcessCalendarCriteriaEntity criteriaEntity = ProcessCalendarCriteriaEntity.builder()
                        .calendar(entity)
                        .type(ProcessCalendarCriteriaType.valueOf(criteria.getType()))
                        .variableId(criteria.getVariableId())
                        .operator(ProcessCalendarCriteriaOperator.valueOf(criteria.getOperator()))
                        .value(criteria.getValue())
                        .build();
                criteriaSet.add(criteriaEntity);
            }
            return criteriaSet;
        } catch (Exception ex) {
            log.warn("Failed to set criteria for process calendar '{}': {}", dto.getName(), ex.getMessage());
            return new HashSet<>();
        }
    }

    /**
     * Shares are created one at a time against the id of the calendar that was already saved; a
     * null or empty share list creates none.
     */
    private void createProcessCalendarShares(Long calendarId, ConfigurationDtoProcessCalendar dto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createProcessCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
            }
        }
    }

    /**
     * Reloads the saved calendar by id and builds a share for it. If both the user name and the
     * group name resolve, the share carries both; if only one resolves, only that one is set. Any
     * exception, including one from the reload or the save, is logged and swallowed so the
     * remaining shares still get created.
     */
    private void createProcessCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        try {
            ProcessCalendarEntity processCalendar = processCalendarService.get(calendarId);
            ProcessCalendarShareEntity.ProcessCalendarShareEntityBuilder entityBuilder = ProcessCalendarShareEntity.builder()
                    .calendar(processCalendar);

            Optional<User> user = findUser(allUsersInBase, shareDto.getUser());
            user.ifPresent(entityBuilder::user);
            Optional<UserGroup> userGroup = findGroup(allGroupsInBase, shareDto.getGroup());
            userGroup.ifPresent(entityBuilder::group);
            // A share with neither a user nor a group is not saved.
            if (user.isEmpty() && userGroup.isEmpty()) {
                return;
            }

            processCalendarShareService.save(entityBuilder.build());
        } catch (Exception e) {
            log.error("Failed to create process calendar share: {}", e.getMessage(), e);
        }
    }

    @Override
    protected void createCalendarShareIfValid(Long calendarId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        // Routes the base class's share hook to the process calendar share logic with the same
        // arguments.
        createProcessCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
    }
}

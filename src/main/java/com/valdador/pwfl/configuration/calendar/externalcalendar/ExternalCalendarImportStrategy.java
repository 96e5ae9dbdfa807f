/*
 * Imports selected external calendars. For each one it checks that the owner exists, saves the
 * calendar, then saves each share that names a known user or group, and records the calendar in
 * the audit. Any failure with one calendar or one share is logged, and the loop moves on, so the
 * result may be partial. All name lookups use the lists passed in by the caller.
 */
package com.valdador.pwfl.configuration.calendar.externalcalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.external.ExternalCalendarShareEntity;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class ExternalCalendarImportStrategy extends AbstractCalendarImportStrategy implements
    CalendarImportStrategy {

  private final ExternalCalendarService externalCalendarService;
  private final ExternalCalendarShareService externalCalendarShareService;

  @Override
  public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
    return calendars.getExternalCalendars() != null &&
        calendars.getExternalCalendars().getMetadata().isSelected();
  }

  @Override
  public void importCalendars(ConfigurationDtoCalendarsContainer calendars,
      List<User> allUsersInBase,
      List<UserGroup> allGroupsInBase,
      ConfigurationTransferAudit importAudit) {

    List<ConfigurationDtoExternalCalendar> selectedExternalCalendars = calendars.getExternalCalendars()
        .getOnlySelectedElements();

    // A null or empty selection ends the step without logging.
    if (CollectionUtils.isEmpty(selectedExternalCalendars)) {
      return;
    }

    for (ConfigurationDtoExternalCalendar dto : selectedExternalCalendars) {
      // An unknown or blank owner skips the calendar with a warning, and nothing is saved or
      // audited for it.
      if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) {
        continue;
      }

      try {
        // The owner is looked up again to get the User instance. An empty result is thrown and
        // then caught below as a failed import.
        Optional<User> owner = findUser(allUsersInBase, dto.getOwner());
        if (owner.isEmpty()) {
          throw new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users");
        }

        ExternalCalendarEntity entity = createExternalCalendarEntity(dto, owner.get());
        // The generated id is needed because each share is linked to the saved calendar.
        Long id = externalCalendarService.save(entity);

        // Shares are created only after the calendar is saved. Each share catches its own errors,
        // so a bad share does not stop the calendar from being audited.
        createExternalCalendarShares(id, dto, allUsersInBase, allGroupsInBase, owner.get());

        // The audit records the name only after the save and the share attempts finish without
        // throwing.
        importAudit.addElement(ConfigurationTransferAudit.ElementType.EXTERNAL_CALENDARS, dto.getName());
        logSuccessfulImport("External calendar", dto.getName(), null);

      } catch (Exception e) {
        logFailedImport("external calendar", dto.getName(), e);
      }
    }
  }

  private ExternalCalendarEntity createExternalCalendarEntity(
      ConfigurationDtoExternalCalendar dto, User owner) {
    // Only these five fields are copied; the id is left for the save, and shares are created
    // separately.
    ExternalCalendarEntity entity = new ExternalCalendarEntity();
    entity.setName(dto.getName());
    entity.setOwner(owner);
    entity.setUrl(dto.getUrl());
    entity.setSyncIntervalMinutes(dto.getSyncIntervalMinutes());
    entity.setColor(dto.getColor());
    return entity;
  }

  private void createExternalCalendarShares(Long calendarId, ConfigurationDtoExternalCalendar dto,
      List<User> allUsersInBase,
      List<UserGroup> allGroupsInBase,
      User owner) {

    // dto.getShares() must be non-null, while an empty or null inner list creates no shares.
    if (CollectionUtils.isNotEmpty(dto.getShares().getList())) {
      for (ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
        createExternalCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
      }
    }
  }

  private void createExternalCalendarShareIfValid(Long calendarId,
      ConfigurationDtoCalendarShare shareDto,
      List<User> allUsersInBase, List<UserGroup> allGroupsInBase,
      User owner) {

    try {
      // The calendar is loaded again by id for every share, so each share entity refers to the
      // stored calendar.
      ExternalCalendarEntity externalCalendar = externalCalendarService.get(calendarId);
      ExternalCalendarShareEntity.ExternalCalendarShareEntityBuilder entityBuilder = ExternalCalendarShareEntity.builder()
          .calendar(externalCalendar);

      // A blank name, or one missing from the loaded lists, leaves that field unset. A share with
      // neither a user nor a group is not saved.
      findUser(allUsersInBase, shareDto.getUser()).ifPresent(entityBuilder::user);
      findGroup(allGroupsInBase, shareDto.getGroup()).ifPresent(entityBuilder::group);
      // Both lookups run a second time here. For example, user "u1" absent and group blank gives
      // two empties, so the share is skipped.
      if (findUser(allUsersInBase, shareDto.getUser()).isEmpty()
          && findGroup(allGroupsInBase, shareDto.getGroup()).isEmpty()) {
        log.warn("Skipping external calendar share without a known user or group");
        return;
      }

      // The share is saved only when it has a user, a group, or both.
      externalCalendarShareService.save(entityBuilder.build());

    } catch (Exception e) {
      log.error("Failed to create external calendar share: {}", e.getMessage(), e);
    }
  }

  @Override
  protected void createCalendarShareIfValid(Long calendarId,
      ConfigurationDtoCalendarShare shareDto,
      List<User> allUsersInBase, List<UserGroup> allGroupsInBase,
      User owner) {
    createExternalCalendarShareIfValid(calendarId, shareDto, allUsersInBase, allGroupsInBase, owner);
  }
}

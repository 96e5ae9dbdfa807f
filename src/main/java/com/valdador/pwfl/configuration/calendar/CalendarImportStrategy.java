/*
 * Contract for one calendar kind's import step. The coordinator calls shouldExecute first and
 * calls importCalendars only when it returns true, passing users and groups loaded once and shared
 * by all strategies.
 */
package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;

import java.util.List;

public interface CalendarImportStrategy {

  void importCalendars(ConfigurationDtoCalendarsContainer calendars,
      List<User> allUsersInBase,
      List<UserGroup> allGroupsInBase,
      ConfigurationTransferAudit importAudit);

  boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars);
}

/*
 * Shared helpers for calendar import strategies. They resolve user and group names against lists
 * loaded once by the caller, check that a calendar owner exists, and log import results in a
 * common format. Subclasses must supply the hook that builds one share for a saved calendar.
 */
package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class AbstractCalendarImportStrategy {

  /**
   * A blank name returns empty without scanning. Otherwise the match is exact and case-sensitive,
   * and the first match in list order wins if names repeat.
   */
  protected static Optional<User> findUser(List<User> allUsersInBase, String userName) {
    if (StringUtils.isBlank(userName)) {
      return Optional.empty();
    }

    return allUsersInBase.stream()
        .filter(u -> u.getUserName().equals(userName))
        .findFirst();
  }

  /**
   * Uses the same rules as findUser, comparing against the group name.
   */
  protected static Optional<UserGroup> findGroup(List<UserGroup> allGroupsInBase,
      String groupName) {
    if (StringUtils.isBlank(groupName)) {
      return Optional.empty();
    }

    return allGroupsInBase.stream()
        .filter(g -> g.getName().equals(groupName))
        .findFirst();
  }

  /**
   * Returns true only when the name is non-blank and present in the list. A blank name also logs
   * the warning, with the blank name shown as the owner.
   */
  protected boolean validateUserExists(String userName, String calendarName,
      List<User> allUsersInBase) {
    if (!StringUtils.isBlank(userName) && !findUser(allUsersInBase, userName).isEmpty()) {
      return true;
    }

    log.warn("Calendar '{}' owner '{}' not found in imported users. Calendar skipped.",
        calendarName, userName);
    return false;
  }

  protected abstract void createCalendarShareIfValid(Long calendarId,
      ConfigurationDtoCalendarShare shareDto,
      List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner);

  /**
   * A null additionalInfo adds nothing. Otherwise a leading space is added, so "id 5" is logged as
   * " id 5".
   */
  protected void logSuccessfulImport(String calendarType, String calendarName,
      String additionalInfo) {
    log.trace("[CONFIG TRANSFER] {} {} added {}", calendarType, calendarName,
        additionalInfo != null ? " " + additionalInfo : "");
  }

  protected void logFailedImport(String calendarType, String calendarName, Exception e) {
    // Because e is passed after the values for the placeholders, SLF4J logs its stack trace as
    // well as the message.
    log.error("Failed to import {} '{}': {}", calendarType, calendarName, e.getMessage(), e);
  }
}

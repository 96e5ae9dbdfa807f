/*
 * Runs calendar import by passing one container to every registered strategy that says it applies.
 * Users and groups are loaded once and handed to each strategy, so lookups during import see only
 * what existed when the run started. A strategy that throws is logged and skipped, and the rest
 * still run.
 */
package com.valdador.pwfl.configuration.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor
@Transactional
@Slf4j
public class ConfigurationImportCalendars {

  /**
   * Spring injects every CalendarImportStrategy bean here, and they run in the order of this list.
   */
  private final List<CalendarImportStrategy> importStrategies;

  private final UserFinder userFinder;

  private final UserGroupFinder userGroupFinder;

  public void importConfiguration(ConfigurationDtoCalendarsContainer calendars,
      ConfigurationTransferAudit importAudit) {

    // A null container or an unselected root ends the run before any lookups. getMetadata() must
    // be non-null when the container is present.
    if (calendars == null || !calendars.getMetadata().isSelected()) {
      log.debug("No calendars selected for import or calendars container is null");
      return;
    }

    log.info("Starting calendar configuration import");

    // Loaded before the loop so each strategy resolves names against the same snapshot instead of
    // querying again.
    List<User> allUsersInBase = userFinder.getAll();
    List<UserGroup> allGroupsInBase = userGroupFinder.getAll();

    for (CalendarImportStrategy strategy : importStrategies) {
      if (strategy.shouldExecute(calendars)) {
        // The catch stops one failing strategy from stopping the rest, but it does not undo work
        // that strategy had already done.
        try {
          log.debug("Executing import strategy: {}", strategy.getClass().getSimpleName());
          strategy.importCalendars(calendars, allUsersInBase, allGroupsInBase, importAudit);
        } catch (Exception e) {
          log.error("Failed to execute import strategy {}: {}",
              strategy.getClass().getSimpleName(), e.getMessage(), e);
        }
      }
    }

    log.info("Calendar configuration import completed");
  }
}

/*
 * Imports calendar sets from a configuration container, recreating each selected set for its owner
 * and then the set's shares. For each set, the owner is looked up among the users already in the
 * base. The referenced calendars are matched by name and type against that owner's calendars, and
 * the set is created only if every reference resolves. Shares are created after the set is saved,
 * because they need its new id. Failures are handled per set and per share: they are logged and
 * the loop moves on, so one bad entry does not abort the rest.
 */
package com.valdador.pwfl.configuration.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.api.CalendarFacade;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Calendars;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;
import com.valdador.pwfl.calendar.calendarSet.share.CalendarSetShareService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.AbstractCalendarImportStrategy;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSetCalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class CalendarSetImportStrategy extends AbstractCalendarImportStrategy implements CalendarImportStrategy {

    private final CalendarSetService calendarSetService;

    private final CalendarSetShareService calendarSetShareService;

    private final CalendarFacade calendarFacade;

    /**
     * Runs only when the container has a calendar-sets section and that section's metadata is
     * marked selected.
     */
    @Override
    public boolean shouldExecute(ConfigurationDtoCalendarsContainer calendars) {
        return calendars.getCalendarSets() != null && calendars.getCalendarSets().getMetadata().isSelected();
    }

    @Override
    public void importCalendars(ConfigurationDtoCalendarsContainer calendars, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, ConfigurationTransferAudit importAudit) {
        // Only the elements selected inside the section are imported. A null or empty result ends
        // the import with nothing done.
        List<ConfigurationDtoCalendarSet> selectedCalendarSets = calendars.getCalendarSets().getOnlySelectedElements();
        if(CollectionUtils.isEmpty(selectedCalendarSets)) {
            return;
        }
        for(ConfigurationDtoCalendarSet dto : selectedCalendarSets) {
            // This owner check is inherited from the base strategy; a false result skips the set
            // before the try block.
            if (!validateUserExists(dto.getOwner(), dto.getName(), allUsersInBase)) continue;
            try {
                Optional<User> owner = findUser(allUsersInBase, dto.getOwner());
                // Thrown rather than skipped, so that the catch below reports it through
                // logFailedImport as a failed set.
                if(owner.isEmpty()) {
                    throw new IllegalArgumentException("User " + dto.getOwner() + " not exist in imported users");
                }
                List<Calendar> userCalendars = calendarFacade.getCalendars(owner.get());
                List<CalendarId> calendarIds = new ArrayList<>();
                List<String> missingCalendars = new ArrayList<>();
                for (ConfigurationDtoCalendarSetCalendar calendarDto : dto.getCalendars().getList()) {
                    // A calendar matches on owner, type and name together. Because of findAny, if
                    // two calendars share a name and type, either may be chosen.
                    // CalendarType.valueOf throws on a type string that is not a constant name,
                    // and that fails the whole set through the outer catch.
                    Optional<CalendarId> calendarId = userCalendars.stream()
                            .filter(calendar -> calendar.getOwner().equals(owner.get()))
                            .filter(calendar -> calendar.getCalendarType().equals(CalendarType.valueOf(calendarDto.getType())))
                            .filter(calendar -> calendar.getName().equals(calendarDto.getName()))
                            .map(calendar -> new CalendarId(calendar.getId(), calendar.getCalendarType()))
                            .findAny();
                    if(calendarId.isPresent()) {
                        calendarIds.add(calendarId.get());
                    } else {
                        // Missing entries are collected as name[type], so a USER calendar named
                        // Holidays gives Holidays[USER]. The warning then lists them all at once.
                        missingCalendars.add("%s[%s]".formatted(calendarDto.getName(), calendarDto.getType()));
                    }
                }
                if(!missingCalendars.isEmpty()) {
                    log.warn("Calendar set '{}' calendars: {} not found in imported calendars. Calendar set skipped.", dto.getName(), String.join(",", missingCalendars));
                    // All-or-nothing: a set with any unresolved calendar is not created at all,
                    // rather than being created with a partial list.
                    continue;
                }
                CalendarSet calendarSet = new CalendarSet(new Name(dto.getName()), new Owner(dto.getOwner()), new Calendars(calendarIds), Optional.empty());
                CalendarSet savedCalendarSet = calendarSetService.createCalendarSet(calendarSet);
                // Share creation swallows its own errors, so a failed share does not stop the
                // audit entry below from being recorded for this set.
                createCalendarSetShares(savedCalendarSet.id(), dto, allUsersInBase, allGroupsInBase, owner.get());
                importAudit.addElement(ConfigurationTransferAudit.ElementType.CALENDAR_SETS, dto.getName());
                logSuccessfulImport("calendar set", dto.getName(), null);
            } catch (Exception e) {
                logFailedImport("calendar set", dto.getName(), e);
            }
        }
    }

    private void createCalendarSetShares(CalendarSetId calendarSetId, ConfigurationDtoCalendarSet dto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        // A null or empty share list creates no shares.
        if(CollectionUtils.isNotEmpty(dto.getShares().getList())) {
            for(ConfigurationDtoCalendarShare shareDto : dto.getShares().getList()) {
                createCalendarSetShareIfValid(calendarSetId, shareDto, allUsersInBase, allGroupsInBase, owner);
            }
        }
    }

    private void createCalendarSetShareIfValid(CalendarSetId calendarSetId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        try {
            // A non-blank group takes priority. Otherwise the target is built as a user from the
            // user field, whatever that field holds.
            ShareTarget shareTarget = StringUtils.isNotBlank(shareDto.getGroup()) ? new Group(shareDto.getGroup()) : new com.valdador.pwfl.calendar.calendarSet.domain.share.User(shareDto.getUser());
            CalendarSetShare share = new CalendarSetShare(calendarSetId, shareTarget);
            calendarSetShareService.createCalendarSetShare(share, owner);
        } catch (Exception e) {
            // Each share failure is logged and swallowed, so the remaining shares for the set are
            // still attempted.
            log.error("Failed to create external calendar share: {}", e.getMessage(), e);
        }
    }

    /**
     * Adapts the base class's share hook, which takes a Long id, by wrapping that id in a
     * CalendarSetId.
     */
    @Override
    protected void createCalendarShareIfValid(Long calendarSetId, ConfigurationDtoCalendarShare shareDto, List<User> allUsersInBase, List<UserGroup> allGroupsInBase, User owner) {
        createCalendarSetShareIfValid(new CalendarSetId(calendarSetId), shareDto, allUsersInBase, allGroupsInBase, owner);
    }
}

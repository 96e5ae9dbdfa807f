/*
 * Applies the calendar-set rules on top of CalendarSetRepository. Updates and deletes first load
 * the stored set and require the acting user's user name to match the stored owner. Creates and
 * updates then check that every member calendar belongs to the set's owner, before anything is
 * written. Each calendar is fetched from the service that matches its CalendarType, and a rejected
 * calendar throws before the repository is called.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.exception.CalendarSetNotFoundException;
import com.valdador.pwfl.calendar.calendarSet.exception.UnauthorizedCalendarSetOperationException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class CalendarSetServiceImpl implements CalendarSetService{

    private final CalendarSetRepository calendarSetRepository;
    private final UserService userService;
    private final UserCalendarService userCalendarService;
    private final ViewCalendarService viewCalendarService;
    private final ProcessCalendarService processCalendarService;
    private final ExternalCalendarService externalCalendarService;
    private final MessageHelperBean messageHelper;

    public CalendarSetServiceImpl(CalendarSetRepository calendarSetRepository, UserService userService, @Lazy UserCalendarService userCalendarService, ViewCalendarService viewCalendarService, ProcessCalendarService processCalendarService, ExternalCalendarService externalCalendarService, MessageHelperBean messageHelper) {
        this.calendarSetRepository = calendarSetRepository;
        this.userService = userService;
        this.userCalendarService = userCalendarService;
        this.viewCalendarService = viewCalendarService;
        this.processCalendarService = processCalendarService;
        this.externalCalendarService = externalCalendarService;
        this.messageHelper = messageHelper;
    }

    @Override
    public List<CalendarSet> getCalendarSetsForUser(User user) {
        return calendarSetRepository.findByUser(user);
    }

    @Override
    public List<CalendarSet> getAllCalendarSets() {
        return calendarSetRepository.getAll();
    }

    @Override
    public CalendarSet createCalendarSet(CalendarSet calendarSet) {
        // Validation runs first, so a set that names a calendar owned by someone else is never
        // saved.
        validateUsedCalendars(calendarSet);
        return calendarSetRepository.save(calendarSet);
    }

    @Override
    public CalendarSet updateCalendarSet(CalendarSetId calendarSetId, User user, CalendarSet calendarSet) {
        CalendarSet calendarSetToUpdate = calendarSetRepository.findById(calendarSetId)
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetId));

        if (!calendarSetToUpdate.owner().userId().equals(user.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(user, calendarSetId);
        }

        // Only the name and the calendars come from the input. The path id, the stored owner and
        // the stored share link are kept, so a caller cannot reassign ownership or the link
        // through an update.
        calendarSetToUpdate = new CalendarSet(
                calendarSetId,
                calendarSet.name(),
                calendarSetToUpdate.owner(),
                calendarSet.calendars(),
                calendarSetToUpdate.shareLinkId()
        );

        // Validated after the merge, so calendar ownership is checked against the stored owner,
        // not against any owner in the input.
        validateUsedCalendars(calendarSetToUpdate);
        calendarSetRepository.update(calendarSetToUpdate);
        return calendarSetToUpdate;
    }

    @Override
    public void deleteCalendarSet(CalendarSetId calendarSetId, User user) {
        CalendarSet calendarSet = calendarSetRepository.findById(calendarSetId)
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetId));

        if (!calendarSet.owner().userId().equals(user.getUserName())) {
            throw new UnauthorizedCalendarSetOperationException(user, calendarSetId);
        }

        calendarSetRepository.delete(calendarSetId);
    }

    @Override
    public boolean hasCalendarSetWithCalendar(CalendarId calendarId, User user) {
        // Searches only the sets owned by the user, comparing each member with CalendarId.equals;
        // a user with no sets gets false.
        return getCalendarSetsForUser(user).stream()
                .map(CalendarSet::calendars)
                .flatMap(calendars -> calendars.calendars().stream())
                .anyMatch(id -> id.equals(calendarId));
    }

    private void validateUsedCalendars(CalendarSet calendarSet) {
        // Every calendar is resolved as seen by the owner, and the first calendar the owner does
        // not own throws. An empty calendar list passes.
        User user = userService.getUser(calendarSet.owner().userId());
        for (CalendarId calendarId : calendarSet.calendars().calendars()) {
            Calendar calendar = getCalendar(calendarId, user);
            if (!calendar.getOwner().getUserName().equals(user.getUserName())) {
                throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), calendar.getName()));
            }
        }
    }

    private Calendar getCalendar(CalendarId calendarId, User user) {
        // Picks the service for the calendar's type. A null calendarType throws
        // NullPointerException from the switch itself, before default is reached.
        return switch (calendarId.calendarType()) {
            case USER -> userCalendarService.getCalendar(calendarId.id(), user);
            case VIEW -> viewCalendarService.getCalendar(calendarId.id(), user);
            case PROCESS -> processCalendarService.getCalendar(calendarId.id(), user);
            case EXTERNAL -> externalCalendarService.getCalendar(calendarId.id(), user);
            default -> throw new IllegalStateException("Unexpected value: " + calendarId.calendarType());
        };
    }
}

/*
 * Routes each calendar operation to a service chosen by the calendar's type. Most methods first
 * check for a DefaultCalendar instance and send it to DefaultCalendarService. Other calendars go
 * through one of three maps keyed by CalendarType: calendarServicesByType for basic operations,
 * calendarShareLinkServicesByType for share links and iCal export, and calendarEventServicesByType
 * for events. A missing map entry becomes an IllegalArgumentException.
 * getEventsForResourceByPeriod does not dispatch by type; it merges user calendar events with
 * mapped process reservations. The facade keeps no state of its own beyond the injected services.
 */
package com.valdador.pwfl.calendar.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.defaultCalendar.api.DefaultCalendarService;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.event.ProcessResourceReservationEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.exception.CalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.EventsFetchException;
import com.valdador.pwfl.calendar.exception.EventsMappingException;
import com.valdador.pwfl.calendar.exception.InvalidDateVariableException;
import com.valdador.pwfl.calendar.exception.ResolvingVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewNotFoundException;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationEventMapper;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationService;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.OffsetDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CalendarFacade {

    private final UserCalendarService userCalendarService;
    private final DefaultCalendarService defaultCalendarService;
    private final ProcessResourceReservationService processResourceReservationService;
    private final ProcessResourceReservationEventMapper processResourceReservationEventMapper;
    /**
     * A type that is absent from this map makes getCalendars skip it, and makes the lookup-based
     * methods below throw IllegalArgumentException with "Unsupported calendar type".
     */
    private final Map<CalendarType, CalendarService> calendarServicesByType;
    private final Map<CalendarType, CalendarShareLinkService> calendarShareLinkServicesByType;
    private final Map<CalendarType, CalendarEventService> calendarEventServicesByType;

    /**
     * The default calendar is added first, so the list always holds at least that entry. Each
     * type's calendars follow in the iteration order of the injected map, which is not guaranteed
     * to be stable.
     */
    public List<Calendar> getCalendars(final User user) {
        final List<Calendar> calendars = new LinkedList<>();
        calendars.add(defaultCalendarService.getDefaultCalendarForUser(user));
        for (final CalendarType calendarType : calendarServicesByType.keySet()) {
            calendars.addAll(calendarServicesByType.get(calendarType).getCalendars(user));
        }

        return calendars;
    }

    public Calendar getCalendarForUser(final Calendar calendar, final User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        // The check uses instanceof rather than getCalendarType, so a default calendar is resolved
        // from the user alone and its id is ignored.
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getDefaultCalendarForUser(user);
        }
        final CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.getCalendar(calendar.getId(), user);
    }

    /**
     * This method has no DefaultCalendar branch, so every calendar, a default one included, is
     * resolved through calendarServicesByType by its type.
     */
    public Calendar createCalendar(final Calendar calendar) throws EmptyPropertyException, IllegalArgumentException, ViewNotFoundException, InvalidDateVariableException {
        final CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));

        return calendarService.createCalendar(calendar);
    }

    /**
     * The target id comes from the id parameter, not from calendar.getId(); the calendar argument
     * supplies the type used for the lookup and the new content.
     */
    public Calendar updateCalendar(final long id, final Calendar calendar) {
        final CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.updateCalendar(id, calendar);
    }

    public void deleteCalendar(final Calendar calendar, final User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        final CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        calendarService.deleteCalendar(calendar.getId(), user);
    }

    /**
     * The null bounds are passed through unchanged, so how an open interval is read is up to the
     * chosen service.
     */
    public List<? extends Event> getEventsForCalendarByInterval(final Calendar calendar,
                                                       final User user,
                                                       @Nullable final OffsetDateTime fromDateTime,
                                                       @Nullable final OffsetDateTime toDateTime
    ) throws CalendarNotFoundException, ViewNotFoundException, ResolvingVariableTypeException, EventsFetchException, EventsMappingException {
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getEventsForCalendarByInterval(user, fromDateTime, toDateTime);
        }

        // This lookup uses the event-service map, so a type can have basic calendar support
        // without event support and the reverse.
        final CalendarEventService calendarService = Optional.ofNullable(calendarEventServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.getEventsForCalendarByInterval(calendar.getId(), user, fromDateTime, toDateTime);
    }

    public String generateCalendarShareLink(final Calendar calendar, final User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.generateShareLink(user);
        }
        // Share-link support is looked up separately from basic calendar support.
        final CalendarShareLinkService calendarService = Optional.ofNullable(calendarShareLinkServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.generateShareLink(calendar.getId(), user);
    }

    public void deleteCalendarShareLink(final Calendar calendar, final User user) throws CalendarNotFoundException, UnauthorizedCalendarOperationException {
        if (calendar instanceof DefaultCalendar) {
            defaultCalendarService.deleteShareLink(user);
            return;
        }
        final CalendarShareLinkService calendarService = Optional.ofNullable(calendarShareLinkServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        calendarService.deleteShareLink(calendar.getId(), user);
    }

    /**
     * The calendar is addressed by its share link id and no user is needed. A calendar built with
     * only a share link id, such as ViewCalendar(String), therefore works here.
     */
    public net.fortuna.ical4j.model.Calendar buildIcalCalendar(final Calendar calendar) throws CalendarNotFoundException, IllegalArgumentException, ViewNotFoundException, ResolvingVariableTypeException, EventsFetchException, EventsMappingException {
        // The pattern binding gives typed access to the default calendar's share link id.
        if (calendar instanceof DefaultCalendar defaultCalendar) {
            return defaultCalendarService.buildIcalCalendar(defaultCalendar.getShareLinkId());
        }
        final CalendarShareLinkService calendarService = Optional.ofNullable(calendarShareLinkServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.buildIcalCalendar(calendar.getShareLinkId());
    }

    /**
     * The result holds the user calendar events first and then the reservation events, without
     * sorting or removing duplicates. The user is passed to the mapper for each reservation but
     * not to the reservation query itself.
     */
    public List<Event> getEventsForResourceByPeriod(Long resourceId, User user, Period period) {
        List<Event> events = new LinkedList<>();

        List<UserCalendarEvent> userCalendarEvents = userCalendarService.getEventsForResourceByPeriod(resourceId, user, period);
        events.addAll(userCalendarEvents);

        // The toList() result cannot be modified, but its items are copied into the mutable events
        // list, so callers get a list they can change.
        List<ProcessResourceReservationEvent> processReservationEvents = processResourceReservationService.getReservationsForResourceByPeriod(new CalendarResourceId(resourceId), period).stream()
                .map(reservation -> processResourceReservationEventMapper.toProcessResourceReservationEvent(reservation, user)).toList();
        events.addAll(processReservationEvents);

        return events;
    }

    /**
     * Three cases are handled in order: the default calendar gets its locale-specific translation,
     * a calendar without an id returns its stored name, and otherwise the service's NAME
     * translation is used. For example, a calendar with id null and name "Team" returns "Team" for
     * any locale.
     */
    public String getTranslatedCalendarName(final Calendar calendar, final Locale locale) {
        if (calendar instanceof DefaultCalendar) {
            return defaultCalendarService.getCalendarTranslation(locale);
        }
        // This check runs before the map lookup, so a calendar without an id returns its name even
        // when its type has no registered service.
        if (calendar.getId() == null) {
            return calendar.getName();
        }
        final CalendarService calendarService = Optional.ofNullable(calendarServicesByType.get(calendar.getCalendarType()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported calendar type"));
        return calendarService.getCalendarTranslation(calendar.getId(), TranslatedFieldType.NAME, locale);
    }

}

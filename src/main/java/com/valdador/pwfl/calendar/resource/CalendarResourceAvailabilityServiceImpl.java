/*
 * Decides whether a resource is busy by checking process reservations first and user calendar
 * events second, returning true at the first overlap. Both queries move the end of an all-day
 * period one day later to fetch candidates, but the final overlap test uses the original period.
 * Calendar events are mapped to domain objects and recurring ones are expanded. One event, or a
 * single occurrence of it, can then be left out of the check.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.processReservation.ProcessResourceReservationRepository;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.user.UserCalendarMapper;

import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
class CalendarResourceAvailabilityServiceImpl implements CalendarResourceAvailabilityService {
  private final UserCalendarEventEntityDao eventDao;
  private final UserCalendarMapper calendarMapper;
  private final EventRruleHelper eventRruleHelper;
  private final ProcessResourceReservationRepository processResourceReservationRepository;

  @Transactional(readOnly = true)
  @Override
  public boolean isResourceOccupiedDuringInterval(long resourceId, Period eventPeriod, @Nullable CalendarResourceCheckEventExclusion eventExclusion) {
    // When a reservation overlaps, the event query and recurrence expansion are skipped. The
    // exclusion never applies to process reservations.
    if (isResourceOccupiedByProcess(resourceId, eventPeriod)) {
      return true;
    }

    return isResourceOccupiedByUserCalendarEvent(resourceId, eventPeriod, eventExclusion);
  }

  private boolean isResourceOccupiedByProcess(long resourceId, Period eventPeriod) {
    // For an all-day period the query end moves one day later, e.g. an end at 00:00 on day 5 is
    // queried up to 00:00 on day 6.
    var toDateTimeFilter = eventPeriod.allDay()
        ? eventPeriod.endDateTimeUtc().plusDays(1)
        : eventPeriod.endDateTimeUtc();

    return processResourceReservationRepository
        .findByResourceIdAndPeriod(new CalendarResourceId(resourceId), new Period(eventPeriod.allDay(), eventPeriod.startDateTimeUtc(), toDateTimeFilter))
        .stream()
        .anyMatch(reservation -> eventPeriod.overlaps(reservation.period()));
  }

  private boolean isResourceOccupiedByUserCalendarEvent(Long resourceId, Period eventPeriod, CalendarResourceCheckEventExclusion eventExclusion) {
    var toDateTimeFilter = eventPeriod.allDay()
        ? eventPeriod.endDateTimeUtc().plusDays(1)
        : eventPeriod.endDateTimeUtc();

    List<UserCalendarEvent> userCalendarEvents = eventDao.findByResourceIdAndInterval(resourceId, eventPeriod.startDateTimeUtc(), toDateTimeFilter)
        .stream()
        .map(userCalendarEventEntity -> {
          // An event with no calendar is mapped with a null calendar.
          UserCalendar userCalendar = Optional.ofNullable(userCalendarEventEntity.getCalendar())
              .map(calendarMapper::toUserCalendar).orElse(null);

          return calendarMapper.toUserCalendarEvent(userCalendarEventEntity, userCalendar);
        })
        .toList();

    // Recurring events are expanded within the same widened period.
    userCalendarEvents = eventRruleHelper.handleRecurrenceEvents(
        userCalendarEvents,
        eventPeriod.startDateTimeUtc().atOffset(ZoneOffset.UTC),
        toDateTimeFilter.atOffset(ZoneOffset.UTC)
    );

    // With no exclusion, every fetched event and occurrence counts.
    if (eventExclusion != null) {
      userCalendarEvents = userCalendarEvents.stream()
          .filter(userCalendarEvent -> {
            if (!eventExclusion.getEvent().getId().equals(userCalendarEvent.getId())) {  //If it's a different events then do not remove them
              return true;
            }

            if (eventExclusion.getStartDateTimeUTC() == null) {
              return false; //It's the same event if startDateTimeUTC is not set for eventExclusion then we should remove it
            }

            // With a start set, only the occurrence whose start, end and all-day flag all match is
            // dropped. Other occurrences of the same recurring event still count.
            return !userCalendarEvent.getStartDateTimeUTC().equals(eventExclusion.getStartDateTimeUTC()) ||
                !userCalendarEvent.getEndDateTimeUTC().equals(eventExclusion.getEndDateTimeUTC()) ||
                userCalendarEvent.isAllDay() != eventExclusion.isAllDay();
          }).toList();
    }

    // Each remaining event or expanded occurrence becomes a Period and is checked against the
    // requested period.
    return userCalendarEvents.stream()
        .anyMatch(event -> new Period(event.isAllDay(), event.getStartDateTimeUTC(), event.getEndDateTimeUTC()).overlaps(eventPeriod));
  }

  @Override
  public boolean hasAnyEventWithResource(User user, long resourceId) {
    // Only calendar events are considered here; process reservations are not.
    return eventDao.hasAnyEventWithResource(user, resourceId);
  }
}

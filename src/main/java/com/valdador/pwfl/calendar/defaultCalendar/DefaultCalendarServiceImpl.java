/*
 * Serves a user's default calendar, which is built on each call rather than stored. It has no id,
 * a translated name, a fixed blue colour and the user's share link id if one exists. Event
 * retrieval merges the events the user owns with the events they are invited to. It drops invited
 * events that are both cancelled and declined by the user, then expands recurrences over the
 * requested interval. A share link is a random token kept in a link entity per user. The iCal feed
 * resolves that token back to its user and exports all of the user's events with no date bounds.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.defaultCalendar.api.DefaultCalendarService;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.EventRruleHelper;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.support.IcalCalendarBuilder;
import com.valdador.pwfl.calendar.user.UserCalendarMapper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import net.fortuna.ical4j.model.Calendar;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class DefaultCalendarServiceImpl implements DefaultCalendarService {

    private final UserCalendarEventEntityDao userCalendarEventDao;
    private final UserCalendarMapper calendarMapper;
    private final EventRruleHelper eventRruleHelper;
    private final DefaultCalendarShareLinkEntityDao shareLinkDao;
    private final IcalCalendarBuilder icalCalendarBuilder;
    private final MessageHelperBean messageHelper;

    @Override
    public String getCalendarTranslation(Locale locale) {
        // Uses the explicitly given locale, unlike the name in getDefaultCalendarForUser, which
        // uses the overload without a locale.
        return messageHelper.getMessage("Moj_kalendarz", locale);
    }

    @Override
    public DefaultCalendar getDefaultCalendarForUser(User user) {
        // A missing link entity leaves shareLinkId null, which generateShareLink treats as "no
        // link yet".
        var shareLinkId = shareLinkDao.findOneByUser(user)
                .map(DefaultCalendarShareLinkEntity::getShareLinkId)
                .orElse(null);

        return DefaultCalendar.builder()
                .id(null)
                .name(messageHelper.getMessage("Moj_kalendarz"))
                .owner(user)
                .shareLinkId(shareLinkId)
                .color(DivanteColor.BLUE.getHex())
                .build();
    }

    @Override
    public List<UserCalendarEvent> getEventsForCalendarByInterval(
            User user,
            @Nullable OffsetDateTime fromDateTime,
            @Nullable OffsetDateTime toDateTime
    ) {
        // Built once so every owned event is mapped onto the same default calendar object.
        DefaultCalendar defaultCalendar = getDefaultCalendarForUser(user);
        List<UserCalendarEvent> allEvents = new ArrayList<>();
        List<UserCalendarEvent> eventsOwnedByUser = userCalendarEventDao
                .findByUserAndInterval(user, fromDateTime, toDateTime).stream()
                .map(entity -> calendarMapper.toUserCalendarEvent(entity, defaultCalendar))
                .toList();
        allEvents.addAll(eventsOwnedByUser);
        List<UserCalendarEvent> eventsUserHasBeenInvited = userCalendarEventDao
                .findByInvitedUserAndInterval(user, fromDateTime, toDateTime).stream()
                .map(entity -> {
                          if (entity.getCalendar() == null) { // events without a calendar belong to the owner's default calendar
                              // This runs once per invited event without a calendar, and each call
                              // performs a share-link lookup for that event's owner.
                              var defaultUserCalendar = getDefaultCalendarForUser(entity.getOwner());

                              return calendarMapper.toUserCalendarEvent(entity, defaultUserCalendar);
                          }

                          return calendarMapper.toUserCalendarEvent(entity);
                      }
                )
                .filter(event -> {
                    // Both conditions must hold for an event to be dropped. A cancelled event the
                    // user has not declined stays, and so does a declined event that is not
                    // cancelled.
                    var isDeclinedByUser = event.getParticipants().stream()
                            .anyMatch(invitation -> invitation.getUser().equals(user) && invitation.getStatus().equals(EventInvitationStatus.DECLINED));
                    return !(event.isCancelled() && isDeclinedByUser);
                })
                .toList();
        allEvents.addAll(eventsUserHasBeenInvited);
        // The same possibly null bounds are passed on, so recurrences are expanded over the same
        // interval as the queries.
        return eventRruleHelper.handleRecurrenceEvents(allEvents, fromDateTime, toDateTime);
    }

    @Override
    public String generateShareLink(User user) {
        DefaultCalendar defaultCalendarForUser = this.getDefaultCalendarForUser(user);

        // Returns the existing token if there is one, so repeated calls return the same link
        // instead of creating another.
        if (defaultCalendarForUser.getShareLinkId() != null) {
            return defaultCalendarForUser.getShareLinkId();
        }

        String shareLinkId = UUID.randomUUID().toString();
        DefaultCalendarShareLinkEntity shareLink = new DefaultCalendarShareLinkEntity(user, shareLinkId);

        shareLinkDao.save(shareLink);

        return shareLinkId;
    }

    @Override
    public Calendar buildIcalCalendar(String shareLinkId) throws IllegalArgumentException {
        // Only null is rejected here; an unknown token fails in the lookup below.
        if (shareLinkId == null) throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));

        User user = shareLinkDao.findOneByShareLinkId(shareLinkId)
                .map(DefaultCalendarShareLinkEntity::getUser)
                .orElseThrow(
                        () -> new UserCalendarNotFoundException(
                                messageHelper.getMessage("Nie_znaleziono_kalendarza_pod_wskazanym_linkiem", shareLinkId)
                        )
                );

        // Null bounds request the user's events with no date limits for the feed.
        List<UserCalendarEvent> events = getEventsForCalendarByInterval(user, null, null);

        return icalCalendarBuilder.buildIcalCalendar(events);
    }

    @Override
    public void deleteShareLink(User user) {
        Optional<DefaultCalendarShareLinkEntity> shareLink = shareLinkDao.findOneByUser(user);

        // Deleting when the user has no link is a silent no-op.
        if (shareLink.isEmpty()) return;

        shareLinkDao.delete(shareLink.get());
    }

}

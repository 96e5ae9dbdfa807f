/*
 * Converts between the domain CalendarSet and CalendarSetEntity. Toward the entity, the owner's
 * user id is resolved to a User through UserService, an absent share link becomes null, and each
 * CalendarId becomes a CalendarEntityId. Back toward the domain, the owner is reduced to the
 * user's user name, and a null share link becomes an empty Optional. The user name therefore
 * becomes Owner.userId, and CalendarSetServiceImpl compares it against User.getUserName.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Calendars;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class CalendarSetPersistenceMapper {
    private final UserService userService;

    CalendarSetEntity toEntity(CalendarSet calendarSet) {
        // A null domain id stays null on the entity, which marks it as a new row when it is saved.
        Long id = (calendarSet.id() != null) ? calendarSet.id().id() : null;
        // The owner is looked up anew on every conversion, so an update for an unknown user fails
        // here before anything is written.
        User owner = userService.getUser(calendarSet.owner().userId());
        String shareLinkId = calendarSet.shareLinkId().map(ShareLinkId::shareLinkId).orElse(null);
        List<CalendarEntityId> calendars = calendarSet.calendars().calendars().stream()
                .map(calendarId -> new CalendarEntityId(calendarId.id(), calendarId.calendarType()))
                .toList();

        return CalendarSetEntity.builder()
                .id(id)
                .name(calendarSet.name().name())
                .owner(owner)
                .shareLinkId(shareLinkId)
                .calendars(calendars)
                .build();
    }

    CalendarSet toDomain(CalendarSetEntity entity) {
        // Reads the element collection, so this must run while the Hibernate session is open; the
        // repository's transactions provide that.
        List<CalendarId> calendarIds = entity.getCalendars().stream()
                .map(calendarEntityId -> new CalendarId(calendarEntityId.getId(), calendarEntityId.getCalendarType()))
                .toList();

        return new CalendarSet(
                new CalendarSetId(entity.getId()),
                new Name(entity.getName()),
                new Owner(entity.getOwner().getUserName()),
                new Calendars(calendarIds),
                Optional.ofNullable(entity.getShareLinkId()).map(ShareLinkId::new)
        );
    }
}

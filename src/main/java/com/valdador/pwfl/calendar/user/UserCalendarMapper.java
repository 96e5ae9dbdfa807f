/*
 * Converts calendar, event and participant entities to their domain models and back. Reading an
 * event pulls in its calendar, its participants and its resource ids. An event with no calendar
 * gets a DefaultCalendar for its owner. A calendar's access level is worked out for the user
 * passed in. In the model-to-entity direction, calendar and event ids are not copied, while
 * participant ids are. Event entities built here leave participants, resources and shares unset,
 * and participant entities leave their event unset, for the caller to fill.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.event.RecurrenceDefinition;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventInvitation;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class UserCalendarMapper {

    /**
     * With no user the access level resolves to NONE.
     */
    public UserCalendar toUserCalendar(UserCalendarEntity entity) {
        return toUserCalendar(entity, null);
    }

    public UserCalendar toUserCalendar(UserCalendarEntity entity, @Nullable User user) {
        // A calendar with no resource group list maps to null ids, not to an empty list.
        List<Long> resourceGroupsIds = entity.getResourceGroups() == null ? null : entity.getResourceGroups().stream()
            .map(CalendarResourceGroupEntity::getId)
            .toList();

        UserCalendarAccessLevel accessLevel = this.getUserCalendarAccessLevelForUser(entity, user);

        return UserCalendar.builder()
            .id(entity.getId())
            .name(entity.getName())
            .owner(entity.getOwner())
            .shareLinkId(entity.getShareLinkId())
            .resourceGroupsIds(resourceGroupsIds)
            .color(entity.getColor())
            .accessLevel(accessLevel)
            .build();
    }

    /**
     * Ranks access from highest to lowest: owner, then any matching ADD_EVENTS share, then any
     * matching VIEW_ONLY share, else NONE. A share matches if it names the user directly or names
     * one of the user's groups. Example: a user with a VIEW_ONLY share of their own and an
     * ADD_EVENTS share through a group gets ADD_EVENTS, because that check runs first.
     */
    private UserCalendarAccessLevel getUserCalendarAccessLevelForUser(UserCalendarEntity entity, User user) {
        if (user == null) {
            return UserCalendarAccessLevel.NONE;
        }
        // Expects the entity to have an owner, since equals is called on it; User equality decides
        // the match.
        if (entity.getOwner().equals(user)) {
            return UserCalendarAccessLevel.OWNED;
        }
        // A null or empty share list means no shared access.
        if (CollectionUtils.isEmpty(entity.getShares())) {
            return UserCalendarAccessLevel.NONE;
        }
        boolean hasAddEventsPermission = entity.getShares().stream()
            .filter(share -> share.getPermissionLevel().equals(UserCalendarSharePermissionLevel.ADD_EVENTS))
            .anyMatch(share -> {
                // A share may name a user, a group or both; a share without a user falls through
                // to the group test.
                if (user.equals(share.getUser())) return true;
                // Compares each of the user's groups to the share's group, so a share without a
                // group matches none of them.
                return user.getGroups().stream().anyMatch(group -> group.equals(share.getGroup()));
            });
        if (hasAddEventsPermission) {
            return UserCalendarAccessLevel.ADD_EVENTS;
        }
        // Same matching as above, reached only when no ADD_EVENTS share applies.
        boolean hasViewEventsPermission = entity.getShares().stream()
            .filter(share -> share.getPermissionLevel().equals(UserCalendarSharePermissionLevel.VIEW_ONLY))
            .anyMatch(share -> {
                if (user.equals(share.getUser())) return true;
                return user.getGroups().stream().anyMatch(group -> group.equals(share.getGroup()));
            });
        if (hasViewEventsPermission) {
            return UserCalendarAccessLevel.VIEW_ONLY;
        }
        return UserCalendarAccessLevel.NONE;
    }

    /**
     * Requires a non-null name, which is trimmed before storing. Shares are not copied, and the
     * resource groups arrive as entities the caller has already loaded.
     */
    public UserCalendarEntity toUserCalendarEntity(UserCalendar userCalendar, @Nullable List<CalendarResourceGroupEntity> resourceGroups) {
        return UserCalendarEntity.builder()
            .name(userCalendar.getName().trim())
            .owner(userCalendar.getOwner())
            .shareLinkId(userCalendar.getShareLinkId())
            .resourceGroups(resourceGroups)
            .color(userCalendar.getColor())
            .build();
    }

    public UserCalendarEvent toUserCalendarEvent(UserCalendarEventEntity entity) {
        // For a calendar, the access level is computed for the event's owner, not for whoever is
        // viewing the event.
        Calendar calendar = entity.getCalendar() == null ?
                new DefaultCalendar(entity.getOwner()) : this.toUserCalendar(entity.getCalendar(), entity.getOwner());
        return this.toUserCalendarEvent(entity, calendar);
    }

    /**
     * Uses the given calendar as it is, so callers can map one calendar once and reuse it for many
     * events.
     */
    public UserCalendarEvent toUserCalendarEvent(UserCalendarEventEntity entity, Calendar calendar) {
        // A recurrence exists only when the pattern has non-whitespace text; a blank pattern also
        // drops the stored duration.
        RecurrenceDefinition recurrenceDefinition = StringUtils.isNotBlank(entity.getRecurrencePattern()) ?
                new RecurrenceDefinition(entity.getDurationMinutes(), entity.getRecurrencePattern()) : null;

        // Participants default to an empty immutable set, while resourceIds below stay null when
        // the entity has none.
        Set<UserCalendarEventParticipant> participants = Set.of();
        if (entity.getParticipants() != null) {
            participants = entity.getParticipants().stream()
                .map(this::toUserCalendarEventParticipant)
                .collect(Collectors.toSet());
        }

        List<Long> resourceIds = entity.getResources() == null ? null : entity.getResources().stream()
            .map(CalendarResourceEntity::getId)
            .toList();

        return UserCalendarEvent.builder()
            .id(entity.getId())
            .calendar(calendar)
            .owner(entity.getOwner())
            .title(entity.getName())
            .description(entity.getDescription())
            .allDay(entity.isAllDay())
            .startDateTimeUTC(entity.getStartDateTimeUTC())
            .endDateTimeUTC(entity.getEndDateTimeUTC())
            .recurrenceDefinition(recurrenceDefinition)
            .participants(participants)
            .resourceIds(resourceIds)
            .cancelled(entity.isCancelled())
            .timeZone(entity.getTimeZone())
            .build();
    }

    /**
     * The title goes to the name column, and the recurrence definition is split back into its
     * duration and pattern columns, both null when it is absent.
     */
    public UserCalendarEventEntity toUserCalendarEventEntity(UserCalendarEvent event, @Nullable UserCalendarEntity calendarEntity) {
        RecurrenceDefinition recurrenceDefinition = event.getRecurrenceDefinition();
        return UserCalendarEventEntity.builder()
            .name(event.getTitle())
            .description(event.getDescription())
            .calendar(calendarEntity)
            .allDay(event.isAllDay())
            .startDateTimeUTC(event.getStartDateTimeUTC())
            .endDateTimeUTC(event.getEndDateTimeUTC())
            .owner(event.getOwner())
            .durationMinutes(recurrenceDefinition == null ? null : recurrenceDefinition.durationMinutes())
            .recurrencePattern(recurrenceDefinition == null ? null : recurrenceDefinition.recurrencePattern())
            .cancelled(event.isCancelled())
            .timeZone(event.getTimeZone())
            .build();
    }

    /**
     * Copies id, user and status; the parent event is not carried over.
     */
    public UserCalendarEventParticipant toUserCalendarEventParticipant(UserCalendarEventParticipantEntity entity) {
        return UserCalendarEventParticipant.builder()
            .id(entity.getId())
            .user(entity.getUser())
            .status(entity.getStatus())
            .build();
    }

    /**
     * Keeps the model's id, so an existing participant maps back onto its row.
     */
    public UserCalendarEventParticipantEntity toUserCalendarEventParticipantEntity(UserCalendarEventParticipant participant) {
        return UserCalendarEventParticipantEntity.builder()
            .id(participant.getId())
            .user(participant.getUser())
            .status(participant.getStatus())
            .build();
    }

    /**
     * Maps the participant's event in full, which reaches its calendar, participants and resources
     * through the entity's associations.
     */
    public UserCalendarEventInvitation toUserCalendarEventInvitation(UserCalendarEventParticipantEntity entity) {
        return UserCalendarEventInvitation.builder()
            .id(entity.getId())
            .user(entity.getUser())
            .event(this.toUserCalendarEvent(entity.getEvent()))
            .status(entity.getStatus())
            .build();
    }
}

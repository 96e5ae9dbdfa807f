package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * An event that a user made in his default calendar or in a user calendar; it may repeat, invite
 * participants and book calendar resources.
 */
@SuperBuilder
@Getter
@Setter
public class UserCalendarEvent extends Event {
    private Calendar calendar;
    private User owner;
    private RecurrenceDefinition recurrenceDefinition;
    private Set<UserCalendarEventParticipant> participants;
    private List<Long> resourceIds;
    private boolean cancelled;
}

package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;

import lombok.Builder;
import lombok.Data;

/**
 * A user invited to an event, with his answer.
 */
@Data
@Builder
public class UserCalendarEventParticipant {
    private Long id;
    private User user;
    private EventInvitationStatus status;
}

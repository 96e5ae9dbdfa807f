package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;

import lombok.Builder;
import lombok.Data;

/**
 * An invitation of one user to one event, with his answer.
 */
@Data
@Builder
public class UserCalendarEventInvitation {
    private Long id;
    private User user;
    private UserCalendarEvent event;
    private EventInvitationStatus status;
}

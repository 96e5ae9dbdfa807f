package com.valdador.pwfl.calendar.event;

/**
 * A participant's answer to an event invitation; UNKNOWN until the participant answers.
 */
public enum EventInvitationStatus {
    UNKNOWN,
    ACCEPTED,
    DECLINED
}

package com.valdador.pwfl.calendar.event.notification.builder;

/**
 * The e-mails sent about calendar events.
 */
public enum EventNotificationEmailType {
    INVITATION,
    CANCELLATION,
    CANCELLATION_RESOURCE_DEACTIVATION,
    UPDATE
}

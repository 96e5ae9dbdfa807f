package com.talrarex.util.notifications;

/**
 * The addressee of a notification.
 */
public record NotificationReceiver(NotificationReceiverType type, String name) {
}

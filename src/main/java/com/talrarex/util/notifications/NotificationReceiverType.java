package com.talrarex.util.notifications;

/**
 * Who a notification is addressed to: a user, by login.
 */
public enum NotificationReceiverType {
    USER
}

package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.valdador.pwfl.util.SpringContext;

import org.hibernate.SessionFactory;

/**
 * Stores notifications for their receivers, in the session of the thread's transaction.
 */
public final class NotificationManager {

    private NotificationManager() {
    }

    public static void add(Notification notification, NotificationReceiver receiver) {
        notification.setReceiverType(receiver.type().name());
        notification.setReceiver(receiver.name());
        SpringContext.getBean(SessionFactory.class).getCurrentSession().save(notification);
    }
}

/*
 * Data-access contract for notification recipients that adds a lookup by resource value and
 * recipient type.
 */
package com.valdador.pwfl.notification;

import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface NotificationRecipientDao extends EditableDao<NotificationRecipientTable, Long> {
    List<NotificationRecipientTable> getRecipientsForResource(String resourceId, String recipientType);
}

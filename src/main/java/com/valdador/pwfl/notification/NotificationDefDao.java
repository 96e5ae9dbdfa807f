/*
 * Typed data-access contract for notification definitions keyed by Long, adding nothing to
 * EditableDao.
 */
package com.valdador.pwfl.notification;

import com.talrarex.database.notifications.NotificationDefTable;
import com.valdador.pwfl.support.EditableDao;

public interface NotificationDefDao extends EditableDao<NotificationDefTable, Long> {

}

/*
 * Spring repository for notification definitions that takes all its behaviour from
 * HibernateEditableDao and declares no members of its own.
 */
package com.valdador.pwfl.notification;

import com.talrarex.database.notifications.NotificationDefTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class NotificationDefDaoImpl extends HibernateEditableDao<NotificationDefTable, Long> implements NotificationDefDao {

}

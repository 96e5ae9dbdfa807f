/*
 * Spring repository for notification recipients that adds one criteria-based lookup to the
 * inherited Hibernate DAO behaviour.
 */
package com.valdador.pwfl.notification;

import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationRecipientDaoImpl extends HibernateEditableDao<NotificationRecipientTable, Long> implements NotificationRecipientDao {

    @Override
    public List<NotificationRecipientTable> getRecipientsForResource(String resourceId, String recipientType) {
        // resourceId is compared with the recipientVal property and both restrictions must hold;
        // the inherited findByCriteria runs the query.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationRecipientTable.class)
                .add(Restrictions.eq("recipientVal", resourceId))
                .add(Restrictions.eq("recipientType", recipientType));
        return findByCriteria(detachedCriteria);
    }
}

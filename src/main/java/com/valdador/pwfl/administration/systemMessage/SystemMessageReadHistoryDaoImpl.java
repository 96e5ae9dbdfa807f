/*
 * Reports whether a read-history record exists for a user name and message id by counting the
 * matching rows; any count above zero means the message was already recorded as read.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class SystemMessageReadHistoryDaoImpl extends HibernateEditableDao<SystemMessageReadHistory, Long> implements SystemMessageReadHistoryDao {

	@Override
	public boolean exists(String userName, Long systemMessageId) {
		DetachedCriteria dc = DetachedCriteria.forClass(SystemMessageReadHistory.class);
		dc.add(Restrictions.eq("userName", userName));
		dc.add(Restrictions.eq("systemMessage.id", systemMessageId));

		long historyReadCount = countByCriteria(dc);
		return historyReadCount > 0;
	}
}

/*
 * Selects the system messages that a user has not yet read and that are currently active, enabled
 * and visible to one of the user's groups. The database query applies the date, enabled,
 * read-history and after-login conditions, and the code then checks group membership in memory on
 * the returned list.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SystemMessageDaoImpl extends HibernateEditableDao<SystemMessage, Long> implements SystemMessageDao {

	@Autowired
	private UserService userService;

	@Override
	public List<SystemMessage> getNewSystemMessagesForUser(String userName, boolean afterLogin) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(SystemMessage.class);
		// Collapses repeated result rows for the same message into a single entity.
		detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		// A null start date counts as already started and a null finish date as never ending; both
		// bounds include the current moment.
		detachedCriteria.add(Restrictions.or(Restrictions.le("startDate", new Date()), Restrictions.isNull("startDate")));
		detachedCriteria.add(Restrictions.or(Restrictions.ge("finishDate", new Date()), Restrictions.isNull("finishDate")));
		detachedCriteria.add(Restrictions.eq("enabled", true));
		// skip messages the user has already read
		detachedCriteria.add(Restrictions.sqlRestriction("NOT EXISTS (SELECT * FROM pm_system_message_read_history WHERE messageid = {alias}.id AND username = ?)", userName, StringType.INSTANCE));
		detachedCriteria.addOrder(Order.asc("id"));

		// When the call is not for the after-login case, WINDOW messages flagged afterLogin are
		// left out, while messages of every other type pass whatever their flag.
		if (!afterLogin) {
			detachedCriteria.add(Restrictions.or(Restrictions.ne("messageType", SystemMessageType.WINDOW), Restrictions.eq("afterLogin", false)));
		}

		List<SystemMessage> newUserMessages = findByCriteria(detachedCriteria);
		// The user and its groups are loaded only when at least one returned message is restricted
		// to groups.
		boolean anyFilterByGroup = newUserMessages.stream().anyMatch(systemMessage -> CollectionUtils.isNotEmpty(systemMessage.getGroups()));

		if (anyFilterByGroup) {
			User user = userService.getUser(userName, "groups");
			Set<Long> userGroups = user.getGroups().stream().map(UserGroup::getObjectId).collect(Collectors.toSet());

			newUserMessages = newUserMessages.stream().filter(systemMessage -> {
				// A message without groups is shown to everyone; otherwise the user must share at
				// least one group with it, matched by objectId.
				if (CollectionUtils.isEmpty(systemMessage.getGroups())) {
					return true;
				}
				for (UserGroup userGroup : systemMessage.getGroups()) {
					if (userGroups.contains(userGroup.getObjectId())) {
						return true;
					}
				}
				return false;
			}).collect(Collectors.toList());
		}

		return newUserMessages;
	}
}

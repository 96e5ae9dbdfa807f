/*
 * Hibernate DAO whose one query returns the shares granted to a user, either directly or through
 * any of his user groups.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class CalendarResourceShareEntityDaoImpl extends HibernateEditableDao<CalendarResourceShareEntity, Long> implements CalendarResourceShareEntityDao {

    @Override
    public List<CalendarResourceShareEntity> getCalendarResourceSharesForUser(User user) {
        DetachedCriteria criteria = DetachedCriteria.forClass(CalendarResourceShareEntity.class);
        // A user with no groups gets only the user match, so the IN restriction never receives an
        // empty list.
        criteria.add(user.getGroups().isEmpty()
                ? Restrictions.eq("user", user)
                : Restrictions.or(Restrictions.eq("user", user), Restrictions.in("group", user.getGroups())));
        return findByCriteria(criteria);
    }
}

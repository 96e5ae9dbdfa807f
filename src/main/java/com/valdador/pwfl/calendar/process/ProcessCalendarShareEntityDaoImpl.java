/*
 * Looks up process calendar shares with Hibernate Criteria queries: all shares of one calendar,
 * and whether a given grant already exists.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class ProcessCalendarShareEntityDaoImpl extends HibernateEditableDao<ProcessCalendarShareEntity, Long> implements ProcessCalendarShareEntityDao {

    @Override
    public List<ProcessCalendarShareEntity> findByCalendarId(Long calendarId) {
        return findByCriteria(DetachedCriteria.forClass(ProcessCalendarShareEntity.class).add(Restrictions.eq("calendar.id", calendarId)));
    }

    @Override
    public boolean existsByCalendarUserAndGroup(ProcessCalendarEntity calendar, User user, UserGroup group) {
        // Both parts must match exactly, with a null argument matching only a null column. For
        // example, asking about user U with no group finds a share to U alone, but not a share
        // that names U and a group.
        return countByCriteria(DetachedCriteria.forClass(ProcessCalendarShareEntity.class)
                .add(Restrictions.eq("calendar", calendar))
                .add(user == null ? Restrictions.isNull("user") : Restrictions.eq("user", user))
                .add(group == null ? Restrictions.isNull("group") : Restrictions.eq("group", group))) > 0;
    }
}

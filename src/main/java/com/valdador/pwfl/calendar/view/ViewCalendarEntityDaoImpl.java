/*
 * Hibernate repository for view calendars that adds a query for the calendars a user may see.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
class ViewCalendarEntityDaoImpl extends HibernateEditableDao<ViewCalendarEntity, Long> implements ViewCalendarEntityDao {

    @Override
    public List<ViewCalendarEntity> findByUser(User user) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ViewCalendarEntity.class);
        // A left outer join keeps calendars that have no shares, so owned calendars with no shares
        // still match.
        criteria.createAlias("shares", "shares", JoinType.LEFT_OUTER_JOIN);
        // The group restriction is dropped when the user has no groups, which keeps an empty IN
        // list out of the query.
        criteria.add(user.getGroups().isEmpty()
                ? Restrictions.or(Restrictions.eq("owner", user), Restrictions.eq("shares.user", user))
                : Restrictions.or(Restrictions.eq("owner", user), Restrictions.eq("shares.user", user),
                        Restrictions.in("shares.group", user.getGroups())));
        // The join yields one row per share; this collapses them so each calendar is returned
        // once.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(criteria);
    }
}

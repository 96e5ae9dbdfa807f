/*
 * Hibernate DAO whose query finds the calendars a user owns, or that are shared with him directly
 * or through one of his groups.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
class UserCalendarEntityDaoImpl extends HibernateEditableDao<UserCalendarEntity, Long> implements UserCalendarEntityDao {

    @Override
    public List<UserCalendarEntity> findByUser(User user) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarEntity.class);
        // A left join keeps calendars that have no shares, which can still match as owned.
        criteria.createAlias("shares", "shares", JoinType.LEFT_OUTER_JOIN);
        // With no groups, an always-false SQL condition takes the place of an IN over an empty
        // list.
        Criterion sharedWithGroup = user.getGroups() == null || user.getGroups().isEmpty()
                ? Restrictions.sqlRestriction("1=0")
                : Restrictions.in("shares.group", user.getGroups());
        criteria.add(Restrictions.or(
                Restrictions.eq("owner", user),
                Restrictions.eq("shares.user", user),
                sharedWithGroup));
        // The join yields one row per matching share, so duplicate rows for the same calendar are
        // collapsed.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(criteria);
    }
}

/*
 * Finds the external calendars a user may see: those they own, those shared with them directly,
 * and those shared with any of their groups. The query runs as a Hibernate criteria query through
 * the inherited findByCriteria.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
class ExternalCalendarEntityDaoImpl extends HibernateEditableDao<ExternalCalendarEntity, Long> implements ExternalCalendarEntityDao {

    @Override
    public List<ExternalCalendarEntity> findByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ExternalCalendarEntity.class);
        // A left outer join keeps owned calendars that have no share rows; an inner join would
        // drop them.
        detachedCriteria.createAlias(ExternalCalendarEntity.JOIN_SHARES, ExternalCalendarEntity.JOIN_SHARES, JoinType.LEFT_OUTER_JOIN);
        detachedCriteria.add(
                Restrictions.or(
                        Restrictions.eq("owner", user),
                        Restrictions.eq(ExternalCalendarEntity.JOIN_SHARES + ".user", user),
                        Restrictions.in(ExternalCalendarEntity.JOIN_SHARES + ".group", user.getGroups())
                )
        );
        // The join returns one row per share, so a calendar with three matching shares would
        // appear three times; this collapses those rows into a single entity.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return findByCriteria(detachedCriteria);
    }
}

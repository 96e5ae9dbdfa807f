/*
 * Hibernate-backed DAO whose one added query filters exclusions by their event's id.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class RecurrenceEventExclusionEntityDaoImpl extends HibernateEditableDao<RecurrenceEventExclusionEntity, Long> implements RecurrenceEventExclusionEntityDao {

    @Override
    public List<RecurrenceEventExclusionEntity> findByEventId(Long eventId) {
        // "event.id" follows the ManyToOne association, so the match is on the event's id held in
        // event_id rather than on an exclusion column; the inherited findByCriteria runs the
        // query.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(RecurrenceEventExclusionEntity.class);
        detachedCriteria.add(Restrictions.eq("event.id", eventId));

        return findByCriteria(detachedCriteria);
    }
}

/*
 * Hibernate criteria implementations of the resource existence checks. Each builds a
 * DetachedCriteria on the resource entity and returns true only when countByCriteria returns more
 * than zero.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.HibernateEditableDao;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class CalendarResourceEntityDaoImpl extends HibernateEditableDao<CalendarResourceEntity, Long> implements CalendarResourceEntityDao {

    @Override
    public boolean existUserCalendarEventsUsingResource(CalendarResourceEntity resource) {
        DetachedCriteria criteria = DetachedCriteria.forClass(CalendarResourceEntity.class)
                .add(Restrictions.eq("id", resource.getId()))
                .add(Restrictions.isNotEmpty("userCalendarEvents"));

        return countByCriteria(criteria) > 0;
    }

    @Override
    public boolean existsResourceWithSameNameAndGroup(String resourceName, Long resourceGroupId, @Nullable Long resourceId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceEntity.class);
        detachedCriteria.add(Restrictions.eq("name", resourceName));
        detachedCriteria.add(Restrictions.eq("resourceGroup.id", resourceGroupId));
        // Leaves the resource's own row out on update. For example, saving resource 7, named "Room
        // A" in group 3, under the same name matches only row 7, which is excluded, so the method
        // returns false.
        if (resourceId != null) {
            detachedCriteria.add(Restrictions.ne("id", resourceId));
        }
        return countByCriteria(detachedCriteria) > 0;
    }
}

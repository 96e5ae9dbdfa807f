/*
 * Hibernate DAO for resource groups that adds two existence checks built with detached criteria.
 * One asks whether a group still holds child groups or resources, and the other whether another
 * group under the same parent already uses a name.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class CalendarResourceGroupEntityDaoImpl extends HibernateEditableDao<CalendarResourceGroupEntity, Long> implements CalendarResourceGroupEntityDao {

    @Override
    public boolean existsAnyChildEntity(CalendarResourceGroupEntity calendarResourceGroup) {
        DetachedCriteria childGroups = DetachedCriteria.forClass(CalendarResourceGroupEntity.class)
                .add(Restrictions.eq("parentResourceGroup", calendarResourceGroup));
        // Child groups are counted first, so the resource query runs only when the group has no
        // subgroups.
        if (countByCriteria(childGroups) > 0) {
            return true;
        }
        // Resources are counted with a row-count projection run on the current session, and
        // uniqueResult returns that count as a Long.
        Long resources = (Long) DetachedCriteria.forClass(CalendarResourceEntity.class)
                .add(Restrictions.eq("resourceGroup", calendarResourceGroup))
                .setProjection(org.hibernate.criterion.Projections.rowCount())
                .getExecutableCriteria(getSession())
                .uniqueResult();
        return resources > 0;
    }

    @Override
    public boolean existsResourceGroupWithSameNameAndParentGroup(String name, Long parentResourceGroupId, Long resourceGroupId) {
        DetachedCriteria criteria = DetachedCriteria.forClass(CalendarResourceGroupEntity.class)
                .add(Restrictions.eq("name", name));
        // A top-level group has no parent, so its siblings are matched with IS NULL rather than by
        // parent id.
        criteria.add(parentResourceGroupId == null
                ? Restrictions.isNull("parentResourceGroup")
                : Restrictions.eq("parentResourceGroup.id", parentResourceGroupId));
        // When a group is being edited it is left out of the match: renaming group 7 to a name
        // under parent 3 only counts other groups of that name under 3.
        if (resourceGroupId != null) {
            criteria.add(Restrictions.ne("id", resourceGroupId));
        }
        return countByCriteria(criteria) > 0;
    }
}

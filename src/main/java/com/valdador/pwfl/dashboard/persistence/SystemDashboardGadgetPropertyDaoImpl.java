/*
 * Hibernate repository that returns a user's system dashboard gadget properties through detached
 * criteria, optionally narrowed by a system gadget id string. Both queries match the user by
 * entity equality.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadgetProperty;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class SystemDashboardGadgetPropertyDaoImpl extends HibernateEditableDao<SystemDashboardGadgetProperty, Long> implements SystemDashboardGadgetPropertyDao {

    @Override
    public List<SystemDashboardGadgetProperty> getByUserAndSystemGadgetId(User user, String systemGadgetId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(SystemDashboardGadgetProperty.class);
        detachedCriteria.add(Restrictions.eq("user", user));
        // This restriction combines with the user condition by AND, so only rows that match both
        // the user and the gadget id are returned.
        detachedCriteria.add(Restrictions.eq("systemGadgetId", systemGadgetId));

        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<SystemDashboardGadgetProperty> getByUser(User user) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(SystemDashboardGadgetProperty.class);
        // The same user condition without the gadget id filter, so the user's properties for every
        // system gadget are returned.
        detachedCriteria.add(Restrictions.eq("user", user));

        return findByCriteria(detachedCriteria);
    }
}

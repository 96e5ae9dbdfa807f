/*
 * Hibernate implementation of the banned-entry data access: exists counts rows through criteria,
 * and resetForUser deletes with a bulk HQL statement.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsedBanned;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class MostUsedBannedDaoImpl extends HibernateEditableDao<MostUsedBanned, Long> implements MostUsedBannedDao {
    public MostUsedBannedDaoImpl() {
    }

    @Override
    public boolean exists(MostUsedBanned object) {
        // Matches on the same three fields as the UNIQUE_MOST_USED_BANNED constraint, so a true
        // result means inserting this object would break it; the object's id plays no part in the
        // match.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(MostUsedBanned.class);
        detachedCriteria.add(Restrictions.eq("userId", object.getUserId()));
        detachedCriteria.add(Restrictions.eq("type", object.getType()));
        detachedCriteria.add(Restrictions.eq("param", object.getParam()));
        return this.countByCriteria(detachedCriteria) > 0L;
    }

    @Override
    public void resetForUser(String userId) {
        Query query = this.getSession().createQuery("DELETE FROM MostUsedBanned WHERE userid=:userId");
        query.setString("userId", userId);
        // A bulk delete runs straight against the database, so MostUsedBanned objects already
        // loaded in the session are not updated by it.
        query.executeUpdate();
    }
}

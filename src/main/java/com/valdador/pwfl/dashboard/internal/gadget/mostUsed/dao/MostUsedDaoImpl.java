/*
 * Hibernate implementation of most-used data access whose only addition clears the whole
 * pm_most_used table.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.SQLQuery;
import org.springframework.stereotype.Repository;

@Repository
public class MostUsedDaoImpl extends HibernateEditableDao<MostUsed, Long> implements MostUsedDao {
    public MostUsedDaoImpl() {
    }

    @Override
    public void deleteAll() {
        // A native truncate removes every user's rows at once, bypassing entity mapping and the
        // session.
        SQLQuery query = this.getSession().createSQLQuery("truncate table pm_most_used");
        query.executeUpdate();
    }
}
